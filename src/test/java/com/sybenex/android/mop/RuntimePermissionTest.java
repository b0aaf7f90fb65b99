/*
 * Exercises checkRuntimePermissions through the Unity bridge under Robolectric, with the system
 * dialog replaced by direct result delivery. Any ungranted entry makes the call start NcActivity.
 * answer() builds that activity from the recorded intent, checks which permissions it asked for,
 * feeds results through onRequestPermissionsResult and returns the reply's data. details()
 * flattens the per-permission entries into one string, so order, naming and both flags are
 * compared in a single assertion. Each test gets a fresh server and an initialized SDK, with no
 * login.
 */
package com.sybenex.android.mop;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sybenex.android.mop.unity.NcPlatformSdkUnity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** checkRuntimePermissions: the request screen in NcActivity, answered as the system answers it. */
@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private final Application app = RuntimeEnvironment.getApplication();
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
     * Wraps the names in a JSON array under "permissions" and sends them under the given callback
     * id; the reply is read separately.
     */
    private static void check(String id, String... permissions) throws Exception {
        NcPlatformSdkUnity.checkRuntimePermissions("o", "m", id, params("permissions", new JSONArray(permissions)));
    }

    /** Shows the NcActivity the call started and answers its request as the system does. */
    private JSONObject answer(String id, String[] asked, int... results) throws Exception {
        // Consumes the intent of the NcActivity that check started, so a second answer in the same
        // test reads the next start.
        Intent started = shadowOf(app).getNextStartedActivity();
        NcActivity host = Robolectric.buildActivity(NcActivity.class, started).setup().get();
        // Only the last request is read, so all missing permissions must be asked for in one
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        // results match requestedPermissions index for index, as the system delivers them.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return reply(id).getJSONObject("data");
    }

    private static String details(JSONObject data) throws Exception {
        StringBuilder s = new StringBuilder();
        JSONArray details = data.getJSONArray("details");
        for (int i = 0; i < details.length(); i++) {
            JSONObject d = details.getJSONObject(i);
            // Each entry becomes the name, then " granted" or " denied", then " never" when
            // is_checked_never_ask_again is set, ended by ";", e.g. "android.permission.CAMERA
            // granted;".
            s.append(d.getString("permission")).append(d.getBoolean("is_granted") ? " granted" : " denied")
                    .append(d.getBoolean("is_checked_never_ask_again") ? " never;" : ";");
        }
        return s.toString();
    }

    /** Granted, denied, denied for good (no rationale left) and the NOTIFICATIONS alias, in one request. */
    @Test
    public void requestIsShownAndAnsweredPerPermission() throws Exception {
        // A rationale is set only for AUDIO: its denial stays askable, while the denied
        // notifications entry, left without a rationale, is reported as never ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        check("1", CAMERA, AUDIO, "NOTIFICATIONS");
        // The alias "NOTIFICATIONS" is asked of the system as POST_NOTIFICATIONS, yet the details
        // keep the alias name.
        JSONObject data = answer("1", new String[]{CAMERA, AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertEquals(false, data.getBoolean("is_granted_all"));
        assertEquals(CAMERA + " granted;" + AUDIO + " denied;NOTIFICATIONS denied never;", details(data));
    }

    /** The alias given first keeps its place and its name. */
    @Test
    public void notificationsAliasFirstIsAnsweredUnderItsName() throws Exception {
        check("1", "NOTIFICATIONS", CAMERA);
        JSONObject data = answer("1", new String[]{Manifest.permission.POST_NOTIFICATIONS, CAMERA},
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals("NOTIFICATIONS granted;" + CAMERA + " granted;", details(data));
    }

    @Test
    public void grantedNeedNoScreenAndEveryEntryIsChecked() throws Exception {
        // With CAMERA granted and the empty entry skipped, nothing is left to ask, so the reply
        // comes without NcActivity being started.
        shadowOf(app).grantPermissions(CAMERA);
        check("1", "", CAMERA);
        assertEquals(true, reply("1").getJSONObject("data").getBoolean("is_granted_all"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // an empty entry no longer hides a denied one behind it
        check("2", "", AUDIO);
        // peek leaves the intent in place; only the started class is checked, with no answer
        // given.
        assertEquals(NcActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
    }
}
