/*
 * Drives the report and social bridges through their static Unity entry points against a local
 * PlatformApiServer, and reads each answer from the messages UnityPlayer collected. setUp starts a
 * fresh server, initializes the SDK and stores a session for user-1; tearDown stops the server.
 * The report test chains four steps: a form fetch, an attachment upload whose token must appear in
 * the server's file map, a report, and the daily limit read for the same counting key. The
 * Facebook test first takes the web path through NcSingleTopActivity, then the server path once an
 * external account is linked.
 */
package com.sybenex.android.mop;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.sybenex.android.mop.unity.NcPlatformSdkUnity;
import com.sybenex.android.mop.unity.NcReportUnity;
import com.sybenex.android.mop.unity.NcSocialUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NcReport's and NcSocial's jobs, called as Unity calls them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportSocialTest {
    /**
     * Base64 data that uploadAttachmentFile accepts; the tests rely only on it passing the SDK's
     * image check, unlike the single character "A".
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGOQkzsBRwzIHABkaggh4UPC6AAAAABJRU5ErkJggg==";
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        // start must come before initialize because it points the environment's api_url at the
        // running server; login then stores a session so every call runs as user-1.
        sdk = new SdkTestSupport().start().initialize();
        sdk.login();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Reads the numeric code from a reply shaped {"error":{"error":n}}; a reply carrying data
     * instead throws JSONException and fails the test.
     */
    private int error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getInt("error");
    }

    @Test
    public void reportWithAnAttachmentIsCounted() throws Exception {
        assertEquals("chat", sdk.call(NcReportUnity.class, "getReportForm", "reportTypeId", "chat").getJSONObject("data").getString("report_type_id"));
        String token = sdk.call(NcReportUnity.class, "uploadAttachmentFile", "base64EncodedData", PNG).getJSONObject("data").getString("attachment_token_id");
        assertTrue(sdk.server.fizzFiles.containsKey(token));
        // extraData carries counting_key "chat", the same key getMyDailyReportLimits is asked
        // about below; the reply echoes context and counting_key at its top level.
        JSONObject report = sdk.call(NcReportUnity.class, "report", "targetGameAccountId", "ga-2", "reportTypeIds", new JSONArray().put("chat"),
                "context", new JSONObject().put("line", "hi"), "extraData", new JSONObject().put("counting_key", "chat")).getJSONObject("data");
        assertEquals("hi", report.getJSONObject("context").getString("line"));
        assertEquals("chat", report.getString("counting_key"));
        JSONObject limits = sdk.call(NcReportUnity.class, "getMyDailyReportLimits", "countingKey", "chat").getJSONObject("data");
        // The one report just sent against "chat" gives a count of 1, and 3 is the maximum the
        // server reports for that key.
        assertEquals(1, limits.get("daily_report_count"));
        assertEquals(3, limits.get("max_report_limit"));
    }

    /** A picture that is no Base64 and a token without its upload address each answer once; a missing parameter answers. */
    @Test
    public void uploadErrorsAnswerOnce() throws Exception {
        // Called directly with callback id "1" so the loop below can count the Unity messages with
        // exactly that id; "A" fails the image check.
        NcReportUnity.uploadAttachmentFile("o", "m", "1", params("base64EncodedData", "A"));
        assertEquals(NcError.Error.PROFILE_IMAGE_CHECK_IMAGE_ERROR.getErrorCode(), error(reply("1")));
        // With attachmentsOpen false the server's token reply lacks its upload address, which the
        // SDK answers as INVALID_RESPONSE_DATA.
        sdk.server.attachmentsOpen = false;
        assertEquals(NcError.Error.INVALID_RESPONSE_DATA.getErrorCode(), error(sdk.call(NcReportUnity.class, "uploadAttachmentFile", "base64EncodedData", PNG)));
        // targetGameAccountId is left out, so the report fails parameter validation before any
        // request.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(sdk.call(NcReportUnity.class, "report",
                "reportTypeIds", new JSONArray().put("chat"), "context", new JSONObject().put("line", "hi"))));
        // sdk.call uses ids of the form "call-n", so only the failed upload of "A" can match;
        // exactly one match shows that the failure produced a single reply.
        int replies = 0;
        for (String[] message : UnityPlayer.MESSAGES) {
            replies += message[2].contains("\"_callbackId\":\"1\"") ? 1 : 0;
        }
        assertEquals(1, replies);
    }

    /** Without a token on the server (24920) the code comes from the provider's page in the custom tab. */
    @Test
    public void facebookClientCodeFromTheServerOrTheWeb() throws Exception {
        // thirdparty_auth_web_url is set to the same server, so the tab's page address can be
        // checked by its path.
        NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject().put("api_url", sdk.api).put("thirdparty_auth_web_url", sdk.api)));
        NcSocialUnity.getFacebookOAuthClientCode("o", "m", "1", params());
        // The tab starts only after the server has answered on another thread, so the main looper
        // is idled in 10 ms steps for up to 5 seconds until an activity start is recorded.
        long deadline = System.currentTimeMillis() + 5000;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // getNextStartedActivity consumes the tab's intent; setting up NcSingleTopActivity with it
        // records another start, whose data path the next assertion reads.
        ActivityController<NcSingleTopActivity> tab = Robolectric.buildActivity(NcSingleTopActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("/facebook/oauth/client_code", shadowOf(app).getNextStartedActivity().getData().getPath());
        // The redirect URI, with scheme "ncmop" followed by the package name and with code c-1, is
        // delivered as a new intent and answers the waiting callback "1".
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ncmop" + app.getPackageName() + "://oauth_client_code?code=c-1")));
        assertEquals("c-1", reply("1").getJSONObject("data").getString("code"));

        // Once user-1 has a linked facebook account, the server issues the code itself; only its
        // length of 36 characters is checked.
        sdk.server.linkExternalAccount("user-1", "facebook", "fb-1");
        assertEquals(36, sdk.call(NcSocialUnity.class, "getFacebookOAuthClientCode").getJSONObject("data").getString("code").length());
    }
}
