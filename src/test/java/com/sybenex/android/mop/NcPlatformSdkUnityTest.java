/*
 * Tests NcPlatformSdkUnity, the static entry points Unity uses for NcPlatformSdk, each taking a
 * JSON parameter string built by params and either returning a value or replying by callback id,
 * read with reply. Every test runs against an SDK started and initialized on the test server and
 * stopped afterwards. The tests cover setting the environment, the initialization check and
 * request signing, identity and version getters, the log switch, language and country codes, the
 * theme, API calls, web view events and the application context.
 */
package com.sybenex.android.mop;

import android.net.Uri;

import com.sybenex.android.mop.internal.EventReceiverHandler;
import com.sybenex.android.mop.unity.NcPlatformSdkUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** NcPlatformSdk's jobs, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class NcPlatformSdkUnityTest {
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void environmentIsSetWholeOrNotAtAll() throws Exception {
        // Both keys are accepted on the first set, and getEnvironment returns them.
        JSONObject env = new JSONObject().put("api_url", "http://127.0.0.1:1").put("pg_id", "3");
        assertTrue(NcPlatformSdkUnity.setEnvironment(params("environment", env)));
        JSONObject now = new JSONObject(NcPlatformSdkUnity.getEnvironment(params()));
        assertEquals("http://127.0.0.1:1", now.getString("api_url"));
        assertEquals("3", now.getString("pg_id"));

        env.put("api_url", "http://127.0.0.1:2");
        // One object with an unknown key and one that changes pg_id are both refused; each also
        // carries api_url ":2", and that value is not applied either, so a refused set changes
        // nothing.
        assertFalse(NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject(env.toString()).put("no_such_key", "x"))));
        assertFalse(NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject(env.toString()).put("pg_id", "2"))));
        now = new JSONObject(NcPlatformSdkUnity.getEnvironment(params()));
        assertEquals("http://127.0.0.1:1", now.getString("api_url"));
        assertEquals("3", now.getString("pg_id"));
    }

    @Test
    public void initializeSignsRequestsAndOpensTheFacades() throws Exception {
        // mInitialized is a private static field; forcing it false makes callApi answer
        // NOT_INITIALIZED before any request.
        java.lang.reflect.Field initialized = NcPlatformSdk.class.getDeclaredField("mInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        NcPlatformSdkUnity.callApi("o", "m", "1", params("http_method", "get", "path", "/game/a"));
        assertEquals(NcError.Error.NOT_INITIALIZED.getErrorCode(), reply("1").getJSONObject("error").getInt("error"));

        sdk.initialize();
        sdk.login();
        NcPlatformSdkUnity.callApi("o", "m", "2", params("http_method", "post", "path", "/game/a", "body", new JSONObject().put("v", 1)));
        // The server echoes the posted body, and the claims of the last request carry the app id
        // as their iss.
        assertEquals(1, reply("2").getJSONObject("data").getInt("v"));
        assertEquals(sdk.appId, sdk.server.lastClaims.getString("iss"));
    }

    @Test
    public void identityAndVersions() throws Exception {
        assertEquals(NcPlatformSdk.getSdkVersionInternal(), NcPlatformSdkUnity.getSdkVersion(params()));
        assertEquals(sdk.appId, NcPlatformSdkUnity.getAppId(params()));
        assertEquals(sdk.signature, NcPlatformSdkUnity.getAppSignature(params()));
        // The test app starts at version 1.0.0; updateAppVersion changes what getAppVersion
        // returns.
        assertEquals("1.0.0", NcPlatformSdkUnity.getAppVersion(params()));
        NcPlatformSdkUnity.updateAppVersion(params("appVersion", "2.1.0"));
        assertEquals("2.1.0", NcPlatformSdkUnity.getAppVersion(params()));
    }

    @Test
    public void enableLogSwitchesTheSdkLog() throws Exception {
        NcPlatformSdkUnity.setEnableLog(params("isShow", true));
        assertTrue(NcEnvironment.get().getCurrentEnableLog());
        NcPlatformSdkUnity.setEnableLog(params("isShow", false));
        assertFalse(NcEnvironment.get().getCurrentEnableLog());
    }

    @Test
    public void languageCodeFallsBackToEnglish() throws Exception {
        NcPlatformSdkUnity.setLanguageCode(params("languageCode", "ja-JP"));
        assertEquals("ja-JP", NcPlatformSdkUnity.getLanguageCode(params()));
        NcPlatformSdkUnity.setLanguageCode(params("languageCode", "xx-YY"));
        // A code with no support is replaced by en-US instead of being stored as given.
        assertEquals("en-US", NcPlatformSdkUnity.getLanguageCode(params()));
    }

    @Test
    public void countryCodeFollowsTheDeviceOnRefresh() throws Exception {
        String first = NcPlatformSdkUnity.getCountryCode(params());
        // After the device locale changes, getCountryCode keeps its cached value until
        // refreshCountryCode reads the device again and stores "FR".
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertEquals(first, NcPlatformSdkUnity.getCountryCode(params()));
        assertEquals("FR", NcPlatformSdkUnity.refreshCountryCode(params()));
        assertEquals("FR", NcPlatformSdkUnity.getCountryCode(params()));
    }

    @Test
    public void themeAndCustomColoursComeBack() throws Exception {
        JSONObject colours = new JSONObject().put("textTitleColor", "#FF0000");
        // Theme type 1 and a custom colour are set here and read back through the callback form of
        // getTheme.
        NcPlatformSdkUnity.setTheme(params("themeType", 1, "customValues", colours));
        NcPlatformSdkUnity.getTheme("o", "m", "1", params());
        JSONObject data = reply("1").getJSONObject("data");
        assertEquals(1, data.getInt("themeType"));
        assertEquals("#FF0000", data.getJSONObject("customValues").getString("textTitleColor"));
    }

    @Test
    public void callApiStoresAndReadsThroughTheServer() throws Exception {
        NcPlatformSdkUnity.callApi("o", "m", "1", params("http_method", "get", "path", "/game/scores"));
        // Before login the call is refused as INVALID_SESSION.
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), reply("1").getJSONObject("error").getInt("error"));

        sdk.login();
        // The method name is accepted in either case ("POST" here, "get" elsewhere); the server
        // reports the logged-in user as updated_by.
        NcPlatformSdkUnity.callApi("o", "m", "2", params("http_method", "POST", "path", "/game/scores", "body", new JSONObject().put("best", 42)));
        assertEquals("user-1", reply("2").getJSONObject("data").getString("updated_by"));
        NcPlatformSdkUnity.callApi("o", "m", "3", params("http_method", "get", "path", "/game/scores"));
        assertEquals(42, reply("3").getJSONObject("data").getInt("best"));

        // patch is not an accepted method and gives INVALID_PARAMETER.
        NcPlatformSdkUnity.callApi("o", "m", "4", params("http_method", "patch", "path", "/game/scores"));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), reply("4").getJSONObject("error").getInt("error"));

        NcPlatformSdkUnity.callApi("o", "m", "5", params("http_method", "get", "path", "/game/none"));
        JSONObject error = reply("5").getJSONObject("error");
        // A server error is passed through with its own code, HTTP status and message, not mapped
        // to an SDK code.
        assertEquals(apiserver.PlatformApiServer.ERROR_NOT_FOUND, error.getInt("error"));
        assertEquals(500, error.getInt("http_status"));
        assertEquals("no object at /game/none", error.getString("message"));
    }

    @Test
    public void webViewCustomValueGoesToUnity() throws Exception {
        // The listener is bound to object "o" and method "onEvent"; a custom_value URI given to
        // EventReceiverHandler reaches Unity as a message whose second element is that method and
        // whose third is JSON holding the event name and the values query parameter.
        NcPlatformSdkUnity.setOnWebViewEventListener("o", "onEvent", params());
        EventReceiverHandler.onReceive(0, Uri.parse("ncmop://custom_value?values=hello"));
        String[] last = UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1);
        assertEquals("onEvent", last[1]);
        JSONObject event = new JSONObject(last[2]);
        assertEquals("custom_value", event.getString("event"));
        assertEquals("hello", event.getString("values"));
    }

    @Test
    public void applicationContextIsTheHostsApplication() {
        // Before setApplicationContext the context is Robolectric's application; afterwards it is
        // the application of UnityPlayer.currentActivity, and assertNotSame shows the activity
        // itself is not what is kept.
        assertSame(RuntimeEnvironment.getApplication(), NcPlatformSdkUnity.getApplicationContext());
        NcPlatformSdkUnity.setApplicationContext();
        assertSame(UnityPlayer.currentActivity.getApplicationContext(), NcPlatformSdkUnity.getApplicationContext());
        assertNotSame(UnityPlayer.currentActivity, NcPlatformSdkUnity.getApplicationContext());
    }
}
