/*
 * Checks how the SDK turns HTTP answers and network failures into the error object that callApi
 * delivers. setUp logs in and starts a local HttpServer whose request path alone picks the status
 * code, the body and an extra header. Each errorOf call re-points api_url at that server with a
 * 1000 ms gate timeout. It then fires callApi under a fresh callback id and returns only the error
 * part of the reply.
 */
package com.sybenex.android.mop;

import com.sun.net.httpserver.HttpServer;
import com.sybenex.android.mop.unity.NcPlatformSdkUnity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;

/** How HTTP answers and network failures reach the caller (HttpResponseHandler through callApi). */
@RunWith(RobolectricTestRunner.class)
public class HttpAnswerMappingTest {
    private SdkTestSupport sdk;
    private HttpServer statusServer;
    /**
     * Incremented for each callApi, so every call waits on its own callback id and replies cannot
     * mix.
     */
    private int call;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
        sdk.login();
        // Answers /<status>[/overloaded|/bad] with that status; /slow answers after 2 s.
        statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        statusServer.createContext("/", exchange -> {
            // A path such as "/503/overloaded" splits into "", "503" and "overloaded", so parts[1]
            // is the status and parts[2] is the optional modifier.
            String[] parts = exchange.getRequestURI().getPath().split("/");
            // A "slow" request sleeps 2000 ms, twice the 1000 ms timeout that errorOf sets, and
            // then answers like "/200".
            if ("slow".equals(parts[1])) {
                try { Thread.sleep(2000); } catch (InterruptedException ignored) { }
                parts = new String[]{"", "200"};
            }
            byte[] body = (parts.length > 2 && "bad".equals(parts[2]) ? "not json" : "{\"error\":77,\"text\":\"boom\",\"line\":9,\"hint\":\"h\"}")
                    .getBytes(StandardCharsets.UTF_8);
            if (parts.length > 2 && "overloaded".equals(parts[2])) {
                exchange.getResponseHeaders().set("x-envoy-overloaded", "true");
            }
            // The status comes straight from the path, so any number the test puts there is what
            // the client receives.
            exchange.sendResponseHeaders(Integer.parseInt(parts[1]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        statusServer.start();
    }

    @After
    public void tearDown() {
        statusServer.stop(0);
        sdk.stop();
    }

    private JSONObject errorOf(String baseUrl, String path) throws Exception {
        // The environment is set again before every call, so each call uses this base URL and
        // timeout even after another test changed them.
        NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject().put("api_url", baseUrl).put("api_gate_timeout", "1000")));
        String id = String.valueOf(++call);
        NcPlatformSdkUnity.callApi("o", "m", id, params("http_method", "get", "path", path));
        return reply(id).getJSONObject("error");
    }

    @Test
    public void serverErrorBodyIsPassedOn() throws Exception {
        String base = "http://127.0.0.1:" + statusServer.getAddress().getPort();
        JSONObject error = errorOf(base, "/500");
        // The body's error and text become the SDK's error and message, and the HTTP status is
        // recorded beside them.
        assertEquals(77, error.getInt("error"));
        assertEquals("boom", error.getString("message"));
        assertEquals(500, error.getInt("http_status"));
        assertEquals("h", error.getJSONObject("extras").getString("hint"));
        // Only some body fields are carried into extras: hint is kept and line is not.
        assertEquals(false, error.getJSONObject("extras").has("line"));

        // The same 500 status with a body that is not JSON yields INVALID_JSON_DATA instead of the
        // server's code.
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), errorOf(base, "/500/bad").getInt("error"));
    }

    @Test
    public void httpStatusesMapToSdkErrors() throws Exception {
        String base = "http://127.0.0.1:" + statusServer.getAddress().getPort();
        assertEquals(NcError.Error.SERVICE_UNAVAILABLE.getErrorCode(), errorOf(base, "/503").getInt("error"));
        // A 503 with the overloaded header maps to CIRCUIT_BREAKING instead of
        // SERVICE_UNAVAILABLE.
        assertEquals(NcError.Error.CIRCUIT_BREAKING.getErrorCode(), errorOf(base, "/503/overloaded").getInt("error"));
        assertEquals(NcError.Error.GATEWAY_TIMEOUT.getErrorCode(), errorOf(base, "/504").getInt("error"));
        JSONObject notFound = errorOf(base, "/404");
        assertEquals(NcError.Error.PAGE_NOT_FOUND.getErrorCode(), notFound.getInt("error"));
        assertEquals(404, notFound.getInt("http_status"));
        // 409 has no mapping of its own and falls through to UNHANDLED_HTTP_STATUS_CODE.
        assertEquals(NcError.Error.UNHANDLED_HTTP_STATUS_CODE.getErrorCode(), errorOf(base, "/409").getInt("error"));
    }

    @Test
    public void networkFailuresMapToNetworkErrors() throws Exception {
        String base = "http://127.0.0.1:" + statusServer.getAddress().getPort();
        // The 2000 ms delay exceeds the 1000 ms gate timeout, so the call answers NETWORK_TIMEOUT.
        assertEquals(NcError.Error.NETWORK_TIMEOUT.getErrorCode(), errorOf(base, "/slow").getInt("error"));
        // Stopping the server leaves nothing listening on the port, so the next request cannot
        // connect.
        statusServer.stop(0);
        assertEquals(NcError.Error.NETWORK_NO_CONNECTION.getErrorCode(), errorOf(base, "/200").getInt("error"));
    }
}
