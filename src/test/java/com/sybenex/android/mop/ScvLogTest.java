/*
 * Checks that the SCV log sink stays off until NcScvUnity.initialize gets a key and complete
 * options. Once it is on, callApi requests carry B3 trace headers, and device and API logs are
 * posted to the server under the api key. setUp starts the server, initializes and logs in.
 * tearDown stops the server and clears ScvManager's static instance by reflection. Log delivery is
 * asynchronous, so the test polls the logs the server has collected.
 */
package com.sybenex.android.mop;

import android.os.Looper;

import com.sybenex.android.mop.unity.NcPlatformSdkUnity;
import com.sybenex.android.mop.unity.NcScvUnity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SCV log sink, switched on as Unity does through NcScvUnity.initialize. */
@RunWith(RobolectricTestRunner.class)
public class ScvLogTest {
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
        sdk.login();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
        // The sink stays on for the process: later tests start without it.
        Field instance = ScvManager.class.getDeclaredField("instance");
        // The field is private and static, hence setAccessible and a null target object when
        // writing null into it.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Builds options with Tag, ServerHost and Branch; the off test empties or removes one of them
     * at a time.
     */
    private static JSONObject options(String host) throws Exception {
        return new JSONObject().put("Tag", "t").put("ServerHost", host).put("Branch", "b");
    }

    @Test
    public void afterInitializeDeviceAndApiLogsReachTheScvServerAndRequestsAreTraced() throws Exception {
        // A baseline call before initialize: no trace header and no collected logs show that the
        // sink starts off.
        NcPlatformSdkUnity.callApi("o", "m", "1", params("http_method", "get", "path", "/game/a"));
        reply("1");
        assertNull(sdk.server.lastHeaders.getFirst("X-B3-TraceId"));
        assertTrue(sdk.server.scvLogs().isEmpty());

        // The sink's ServerHost is the same server the API calls go to, so its logs are collected
        // by sdk.server under key k1.
        NcScvUnity.initialize(params("apiKey", "k1", "options", options(sdk.api)));
        NcPlatformSdkUnity.callApi("o", "m", "2", params("http_method", "get", "path", "/game/a"));
        reply("2");
        // The trace id must be 32 lowercase hex characters, the span id 16, and the sampled flag
        // "1".
        assertTrue(sdk.server.lastHeaders.getFirst("X-B3-TraceId").matches("[0-9a-f]{32}"));
        assertTrue(sdk.server.lastHeaders.getFirst("X-B3-SpanId").matches("[0-9a-f]{16}"));
        assertEquals("1", sdk.server.lastHeaders.getFirst("X-B3-Sampled"));

        // Polls for up to 10 seconds until three logs for k1 have arrived; if fewer came, the size
        // assertion fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (sdk.server.scvLogs().getOrDefault("k1", List.of()).size() < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<JSONObject> logs = sdk.server.scvLogs().get("k1");
        assertEquals(3, logs.size());
        // the device log, then the request (layer NP) and the call (layer NATIVE) of callApi
        assertEquals(1, logs.get(0).getJSONObject("head").getInt("log_type"));
        assertEquals(NcDomain.NcScv_Initialize.getCode(), logs.get(0).getJSONObject("body").getJSONObject("data").getInt("api_domain"));
        for (int i = 1; i < 3; i++) {
            JSONObject head = logs.get(i).getJSONObject("head");
            JSONObject data = logs.get(i).getJSONObject("body").getJSONObject("data");
            // Both API logs have log_type 2, the branch from the options, the CallApi domain and
            // error_code 1404 for the /game/a request; only the layer tells them apart.
            assertEquals(2, head.getInt("log_type"));
            assertEquals(i == 1 ? 100 : 200, head.getInt("layer"));
            assertEquals("b", head.getString("branch"));
            assertEquals(NcDomain.NcPlatformSdk_CallApi.getCode(), data.getInt("api_domain"));
            assertEquals(1404, data.getInt("error_code"));
        }
        // api_name joins the upper-cased method and the full URL with "|", e.g. "GET|" + the
        // server address + "/game/a".
        assertEquals("GET|" + sdk.api + "/game/a", logs.get(1).getJSONObject("body").getJSONObject("data").getString("api_name"));
    }

    @Test
    public void scvStaysOffWithoutAKeyOrAHostOrWithPartOfTheOptions() throws Exception {
        // Each call misses one requirement: an empty key, null options, an empty host, or a Branch
        // removed by putting null, which org.json treats as removal.
        NcScvUnity.initialize(params("apiKey", "", "options", options(sdk.api)));
        NcScvUnity.initialize(params("apiKey", "k1", "options", null));
        NcScvUnity.initialize(params("apiKey", "k1", "options", options("")));
        NcScvUnity.initialize(params("apiKey", "k1", "options", options(sdk.api).put("Branch", null)));
        assertFalse(ScvManager.get().isActivate());
    }
}
