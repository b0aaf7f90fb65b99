/*
 * Runs the storage and configuration methods the way Unity calls them, through
 * SdkTestSupport.call, which invokes a static Unity-facing method by name with key/value params
 * and returns its JSON reply. Each test then checks that reply's "data" or "error" object. setUp
 * starts the server behind sdk.api, initializes the SDK, logs in and points the configuration URL
 * at that same server, so every test begins with a session and a reachable configuration endpoint.
 * The storage tests chain create, read, update and remove calls on shared server state, so the
 * order of steps inside each test matters.
 */
package com.sybenex.android.mop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.sybenex.android.mop.unity.NcConfigurationUnity;
import com.sybenex.android.mop.unity.NcPlatformSdkUnity;
import com.sybenex.android.mop.unity.NcStorageUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NcStorage's and NcConfiguration's jobs, called as Unity calls them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StorageConfigurationTest {
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
        sdk.login();
        // Configuration requests use their own server URL rather than api_url, as
        // configurationServerUrlAndAppVersion shows. Without pointing it at sdk.api here, the
        // configuration tests would reach no server.
        NcConfigurationUnity.setConfigurationServerUrl(params("configurationServerUrl", sdk.api));
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Reads the numeric code nested as reply.error.error. It throws JSONException when the reply
     * has no error object, so calling it on a success reply fails the test.
     */
    private static int error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getInt("error");
    }

    /**
     * Builds the bucketObject param with the server's snake_case keys. A null value drops the
     * "value" key, because org.json's put with null removes the key; removeBucketObject relies on
     * this.
     */
    private JSONObject object(String bucket, String name, String value) throws Exception {
        return new JSONObject().put("bucket_name", bucket).put("name", name).put("value", value);
    }

    @Test
    public void storageJobs() throws Exception {
        sdk.call(NcStorageUnity.class, "addBucket", "name", "save", "metadata", new JSONObject().put("slot", 1));
        // The metadata stored with the bucket comes back with its int type kept, so the value
        // compares equal to the Integer 1.
        assertEquals(1, sdk.call(NcStorageUnity.class, "getBucket", "bucketName", "save").getJSONObject("data").getJSONObject("metadata").get("slot"));
        sdk.call(NcStorageUnity.class, "addBucketObject", "bucketObject", object("save", "level", "7"), "metadata", new JSONObject().put("kind", "int"));
        JSONObject level = sdk.call(NcStorageUnity.class, "getBucketObject", "bucketName", "save", "objectName", "level").getJSONObject("data");
        assertEquals("7", level.getString("value"));
        assertEquals("int", level.getJSONObject("metadata").getString("kind"));
        // The new value 8 gets a 600-second expiry, far longer than the test runs, so the read
        // that follows still finds it.
        sdk.call(NcStorageUnity.class, "updateBucketObject", "bucketObject", object("save", "level", "8"), "expirationSeconds", 600);
        // This call takes PascalCase BucketName/ObjectName pairs, unlike the snake_case
        // bucketObject. The pair naming the missing object "none" is left out of the answer rather
        // than failing it, which is why the array holds one entry.
        JSONArray both = sdk.call(NcStorageUnity.class, "getMultipleBucketObjects", "bucketObjectNames", new JSONArray()
                .put(new JSONObject().put("BucketName", "save").put("ObjectName", "level"))
                .put(new JSONObject().put("BucketName", "save").put("ObjectName", "none"))).getJSONObject("data").getJSONArray("bucket_objects");
        assertEquals(1, both.length());
        assertEquals("8", both.getJSONObject(0).getString("value"));
        sdk.call(NcStorageUnity.class, "removeBucketObject", "bucketObject", object("save", "level", null));
        // Once removed, the object reads back as error 1404, the same code a removed bucket
        // answers below.
        assertEquals(1404, error(sdk.call(NcStorageUnity.class, "getBucketObject", "bucketName", "save", "objectName", "level")));
        sdk.call(NcStorageUnity.class, "removeBucket", "name", "save");
        assertEquals(1404, error(sdk.call(NcStorageUnity.class, "getBucket", "bucketName", "save")));
    }

    /** An object expires after its seconds; an object in a missing bucket answers the server's error. */
    @Test
    public void objectExpiryAndMissingOnes() throws Exception {
        sdk.call(NcStorageUnity.class, "addBucket", "name", "b");
        sdk.call(NcStorageUnity.class, "addBucketObject", "bucketObject", object("b", "o", "1"));
        // A one-second expiry followed by a 1100 ms sleep waits just past the expiry, so the next
        // read finds the object gone; a shorter sleep could make the test flaky.
        assertTrue(sdk.call(NcStorageUnity.class, "updateBucketObject", "bucketObject", object("b", "o", "2"), "expirationSeconds", 1).has("data"));
        Thread.sleep(1100);
        assertEquals(1404, error(sdk.call(NcStorageUnity.class, "getBucketObject", "bucketName", "b", "objectName", "o")));
        // Bucket "none" was never created, so adding into it answers the same 1404.
        assertEquals(1404, error(sdk.call(NcStorageUnity.class, "addBucketObject", "bucketObject", object("none", "o", "1"))));
    }

    @Test
    public void configurationJobs() throws Exception {
        // This getter returns the URL string set in setUp directly, not a reply object.
        assertEquals(sdk.api, NcConfigurationUnity.getConfigurationServerUrl(params()));
        // customFieldKeys names the custom fields asked for. Comparing the whole string checks
        // that custom_fields holds exactly the one requested key.
        JSONObject fields = sdk.call(NcConfigurationUnity.class, "getConfiguration", "appVersion", "1.0.0",
                "customFieldKeys", new JSONArray().put("notice")).getJSONObject("data").getJSONObject("custom_fields");
        assertEquals("{\"notice\":\"Welcome\"}", fields.toString());
        // The reply echoes the appVersion and appConfigType that were sent.
        JSONObject policy = sdk.call(NcConfigurationUnity.class, "loadConfiguration", "appVersion", "2.0", "appConfigType", "live").getJSONObject("data");
        assertEquals("live", policy.getString("app_config_type"));
        assertEquals("2.0", policy.getString("app_version"));
        // No maintenance entry exists yet for "live", so is_maintenance is false.
        assertFalse(sdk.call(NcConfigurationUnity.class, "getMaintenanceInfo", "appVersion", "2.0", "languageCode", "ko",
                "appConfigType", "live").getJSONObject("data").getBoolean("is_maintenance"));
    }

    /** Requests go to configuration_server_url, not api_url; a missing app version is the app's own, not its id. */
    @Test
    public void configurationServerUrlAndAppVersion() throws Exception {
        // An address the test expects to answer NETWORK_NO_CONNECTION; getConfiguration failing
        // with it proves the request used this URL.
        NcConfigurationUnity.setConfigurationServerUrl(params("configurationServerUrl", "http://127.0.0.1:9"));
        assertEquals(NcError.Error.NETWORK_NO_CONNECTION.getErrorCode(), error(sdk.call(NcConfigurationUnity.class, "getConfiguration", "appVersion", "1.0.0")));
        NcConfigurationUnity.setConfigurationServerUrl(params("configurationServerUrl", sdk.api));
        // api_url is now unreachable while the configuration URL works. loadConfiguration still
        // succeeds, and without an appVersion param it answers "1.0.0", the app's own version.
        NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject().put("api_url", "http://127.0.0.1:9")));
        assertEquals("1.0.0", sdk.call(NcConfigurationUnity.class, "loadConfiguration", "appConfigType", "live").getJSONObject("data").getString("app_version"));
    }

    /** Without maintenance the info answers at once; under it a dialog shows the message (one at a time) and the answer comes once it is closed. */
    @Test
    public void maintenanceShownOrNot() throws Exception {
        // opt returns null when data has no "message", and no dialog is shown in that case.
        assertNull(sdk.call(NcConfigurationUnity.class, "showMaintenanceInfo", "appConfigType", "live").getJSONObject("data").opt("message"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Seeding the server's maintenance map for "live" makes the next call report maintenance
        // with this message.
        sdk.server.maintenance.put("live", "Back at 10:00");
        // Called directly with callback id "1", so its answer is only read later through
        // reply("1"), after the dialog closes.
        NcConfigurationUnity.showMaintenanceInfo("o", "m", "1", params("appConfigType", "live"));
        // The dialog appears asynchronously after the server answers. The loop idles the main
        // looper every 10 ms until it shows, or gives up after 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Back at 10:00", shadowOf(dialog).getMessage().toString());
        // A second call while the dialog is still open answers UNKNOWN at once, because only one
        // maintenance dialog is handled at a time.
        assertEquals(NcError.Error.UNKNOWN.getErrorCode(), error(sdk.call(NcConfigurationUnity.class, "showMaintenanceInfo", "appConfigType", "live")));
        // The first call has not yet replied to Unity: no message sent so far carries the
        // maintenance text.
        assertTrue(UnityPlayer.MESSAGES.stream().noneMatch(m -> m[2].contains("Back at")));
        // Pressing the positive button closes the dialog, and that is what releases the pending
        // reply for callback "1".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Back at 10:00", reply("1").getJSONObject("data").getString("message"));
    }
}
