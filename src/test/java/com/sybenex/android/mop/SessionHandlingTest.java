/*
 * Checks how callApi handles session errors from the server. An expired session is refreshed and
 * the request resent; an unknown session is cleared; other errors leave it in place; and requests
 * queued behind a failed refresh get the refresh's error. Each request posts a body holding its
 * own id, so a resent request is recognized by the data it returns. Each test starts its own
 * server and initialized SDK, and logs in only where it needs to.
 */
package com.sybenex.android.mop;

import android.os.Looper;

import com.sybenex.android.mop.unity.NcPlatformSdkUnity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.PlatformApiServer;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BaseManager's session rules, as callApi meets them: refresh on 3325, logout on invalid sessions. */
@RunWith(RobolectricTestRunner.class)
public class SessionHandlingTest {
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Despite its name it sends a POST; the body {"k": id} comes back as data, which ties each
     * answer to its request.
     */
    private static String get(String id, String path) throws Exception {
        NcPlatformSdkUnity.callApi("o", "m", id, params("http_method", "post", "path", path, "body", new JSONObject().put("k", id)));
        return id;
    }

    @Test
    public void expiredSessionIsRefreshedAndTheRequestResent() throws Exception {
        String session = sdk.login();
        sdk.server.expireSession(session);
        // The data can only hold "1" if the request was resent after the refresh succeeded.
        assertEquals("1", reply(get("1", "/game/a")).getJSONObject("data").getString("k"));
        // The refreshed session replaces the stored one, and the game account id comes from the
        // new session.
        assertNotEquals(session, NcPreference.getSession());
        assertEquals("account-1", NcPreference.getGameAccountId());
    }

    @Test
    public void invalidSessionLogsOut() throws Exception {
        sdk.login();
        // A session the server never issued is answered as invalid, after which the stored session
        // must be null or empty.
        NcPreference.putSession("unknown-session");
        JSONObject error = reply(get("1", "/game/a")).getJSONObject("error");
        assertEquals(PlatformApiServer.ERROR_INVALID_SESSION, error.getInt("error"));
        assertTrue(NcPreference.getSession() == null || NcPreference.getSession().isEmpty());
    }

    @Test
    public void otherErrorsKeepTheSession() throws Exception {
        String session = sdk.login();
        // /game/none has no handler on the server, so it fails with ERROR_NOT_FOUND, which must
        // leave the session untouched.
        NcPlatformSdkUnity.callApi("o", "m", "1", params("http_method", "get", "path", "/game/none"));
        assertEquals(PlatformApiServer.ERROR_NOT_FOUND, reply("1").getJSONObject("error").getInt("error"));
        assertEquals(session, NcPreference.getSession());
    }

    @Test
    public void requestsQueuedBehindAFailedRefreshGetItsError() throws Exception {
        String session = sdk.login();
        sdk.server.expireSession(session);
        // The wrong secret makes the refresh itself fail, and that failure is what both queued
        // requests must receive.
        NcPreference.putSessionSecret("wrong-secret");
        get("1", "/game/a");
        get("2", "/game/b");
        // Both 3325 answers are delivered together: the first starts the refresh, the second queues.
        Thread.sleep(500);
        // The sleep lets both answers arrive first; idling then runs their main-thread handling
        // together.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlatformApiServer.ERROR_INVALID_SESSION, reply("1").getJSONObject("error").getInt("error"));
        assertEquals(PlatformApiServer.ERROR_INVALID_SESSION, reply("2").getJSONObject("error").getInt("error"));
    }
}
