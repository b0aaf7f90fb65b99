/*
 * Sends JSON bodies by HTTP POST on one shared background thread and hands the status code and
 * response text back on the main thread. post opens the connection, writes the body as UTF-8,
 * reads the normal or the error stream, and always disconnects. execute puts other work on that
 * same thread, so posts and tasks run one at a time in the order they were submitted.
 */
package com.sybenex.android.mop;

import android.os.Handler;
import android.os.Looper;

import com.sybenex.android.mop.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Transport of the SCV log sink. Logs are posted as JSON on one background thread, outside the
 * API gateway, so that sending a log never produces another API log. Replies arrive on the main
 * looper.
 */
public class ScvHttp {
    private static final String TAG = ScvHttp.class.getSimpleName();
    private static final int TIMEOUT_MS = 5000;

    /**
     * Single worker: a slow post delays every post and execute task queued behind it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ResponseHandler {
        /**
         * statusCode is 0 when no HTTP answer was received.
         */
        void onResponse(int statusCode, String body);
    }

    private ScvHttp() {
    }

    static void post(final String url, final String body, final ResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays 0 if the request fails before getResponseCode returns; if reading the body
                // fails afterwards, the real code is kept and the body is null.
                int statusCode = 0;
                String responseBody = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();

                    statusCode = conn.getResponseCode();
                    // Codes of 400 and above are read from the error stream, which may be null and
                    // then leaves the body null.
                    InputStream in = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];
                        int read;
                        while ((read = in.read(chunk)) != -1) {
                            buffer.write(chunk, 0, read);
                        }
                        in.close();
                        // Decoded as UTF-8 whatever charset the server declares.
                        responseBody = buffer.toString("UTF-8");
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "SCV send failed : ", e);
                } finally {
                    // Runs on success and on any exception, so the connection is released before
                    // the handler is told.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // A null handler makes the post fire-and-forget; a failure is then only logged.
                if (handler != null) {
                    final int code = statusCode;
                    final String text = responseBody;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onResponse(code, text);
                        }
                    });
                }
            }
        });
    }

    /**
     * The task waits behind any pending posts on the same thread.
     */
    static void execute(Runnable task) {
        executor.execute(task);
    }
}
