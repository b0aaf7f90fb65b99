// Uploads one file as the raw body of a POST whose Content-Type is the file's MIME type, through Volley.
package com.sybenex.android.mop.apigate;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Requests go on the queue shared with MultiPartClient.
 */
public class MimeTypeClient {
    private static final String TAG = "MimeTypeClient";

    public interface IResponseHandler {
        void onResponse(String response);

        void onErrorResponse(VolleyError error);
    }

    /**
     * The whole file is read into memory first; a null or unreadable file is reported to
     * handler.onErrorResponse on the calling thread, and nothing is sent. size and metaData are
     * only logged, and metaData may be null.
     */
    public static void executeMimeTypeRequest(String url, String size, final String mimeType, File file,
                                              final IResponseHandler handler, MetaData metaData) {
        final byte[] body;
        try {
            body = readFile(file);
        } catch (IOException e) {
            LogUtils.e(TAG, "IOException : ", e);
            handler.onErrorResponse(new VolleyError(e));
            return;
        }
        LogUtils.d(TAG, "executeMimeTypeRequest[url=%s, size=%s, mimeType=%s, apiDomain=%s]",
                url, size, mimeType, metaData != null ? metaData.getApiDomain() : null);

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
            public String getBodyContentType() {
                return mimeType != null ? mimeType : "application/octet-stream";
            }

            @Override
            public byte[] getBody() {
                return body;
            }
        };
        // No caching, the API gate timeout from NcEnvironment, zero retries and no backoff, so
        // each upload is tried exactly once.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(NcEnvironment.get().getApiGateTimeout(), 0, 0f));
        MultiPartClient.getRequestQueue().add(request);
    }

    /**
     * Sizes the array from file.length() and loops because a read may return fewer bytes than
     * asked; a 10-byte file read as 4 then 6 bytes ends with offset 10. If the file ends early,
     * the rest of the array stays zero, and an empty file gives an empty body.
     */
    private static byte[] readFile(File file) throws IOException {
        if (file == null) {
            throw new IOException("File is null");
        }
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
        } finally {
            // Closes the stream even when a read throws.
            in.close();
        }
        return data;
    }
}
