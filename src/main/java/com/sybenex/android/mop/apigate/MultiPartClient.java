// Sends form fields and files to a URL as one multipart/form-data POST through Volley.
package com.sybenex.android.mop.apigate;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Owns the process-wide request queue that MimeTypeClient also uses.
 */
public class MultiPartClient {
    private static final String TAG = "MultiPartClient";

    /**
     * Created on first use by getRequestQueue and never replaced afterwards.
     */
    private static RequestQueue sRequestQueue;

    public interface IResponseHandler {
        void onResponse(String response);

        void onErrorResponse(VolleyError error);
    }

    /**
     * The whole body, including every file's bytes, is built in memory before the request is
     * queued; if building fails, the handler gets the IOException wrapped in a VolleyError on the
     * calling thread, and nothing is sent.
     */
    public static void executeMultiPartRequest(String url, final Map<String, String> headers,
                                               Map<String, String> params, Map<String, Uri> files,
                                               final IResponseHandler handler) {
        // A new random boundary for each request; the same value must appear in the content type
        // and in every delimiter of the body.
        final String boundary = "----" + UUID.randomUUID().toString();
        final byte[] body;
        try {
            body = buildBody(boundary, params, files);
        } catch (IOException e) {
            LogUtils.e(TAG, "IOException : ", e);
            handler.onErrorResponse(new VolleyError(e));
            return;
        }

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handler.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handler.onErrorResponse(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A fresh map on every call; null headers give an empty map.
                Map<String, String> result = new HashMap<>();
                if (headers != null) {
                    result.putAll(headers);
                }
                return result;
            }

            @Override
            public String getBodyContentType() {
                return "multipart/form-data; boundary=" + boundary;
            }

            @Override
            public byte[] getBody() {
                return body;
            }
        };
        // One attempt with the API gate timeout and no cache, as in MimeTypeClient.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(NcEnvironment.get().getApiGateTimeout(), 0, 0f));
        getRequestQueue().add(request);
    }

    /**
     * Synchronized so that concurrent first calls create only one queue; the queue comes back
     * already started.
     */
    static synchronized RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            sRequestQueue = RequestQueuesKt.createRequestQueue();
        }
        return sRequestQueue;
    }

    /**
     * Writes the text fields, then the files, then the closing delimiter, in map iteration order.
     * Each part is a delimiter line, headers, a blank line, the content and a CRLF. Entries with a
     * null value or URI are skipped, and names and values are written exactly as given. With
     * boundary ----X and params {a=1}, the body is ------X, CRLF, Content-Disposition: form-data;
     * name="a", CRLF, CRLF, 1, CRLF, ------X--, CRLF.
     */
    private static byte[] buildBody(String boundary, Map<String, String> params, Map<String, Uri> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) continue;
                write(out, "--" + boundary + "\r\n");
                write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                write(out, entry.getValue() + "\r\n");
            }
        }
        if (files != null) {
            for (Map.Entry<String, Uri> entry : files.entrySet()) {
                Uri uri = entry.getValue();
                if (uri == null) continue;
                // The file name is the URI's last path segment, and the part's MIME type is
                // guessed from it, falling back to application/octet-stream.
                String fileName = uri.getLastPathSegment();
                String mimeType = Utils.getMimeType(fileName);
                write(out, "--" + boundary + "\r\n");
                write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + fileName + "\"\r\n");
                write(out, "Content-Type: " + (mimeType != null ? mimeType : "application/octet-stream") + "\r\n\r\n");
                // A null stream aborts the whole body, and with it the request, through an
                // IOException.
                InputStream in = NcPlatformSdk.getApplicationContext().getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("Cannot open " + uri);
                }
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                // Ends the file content so that the next delimiter starts on its own line.
                write(out, "\r\n");
            }
        }
        // The closing delimiter is written even when there are no parts.
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        // All text, including field values and file names, is encoded as UTF-8.
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
