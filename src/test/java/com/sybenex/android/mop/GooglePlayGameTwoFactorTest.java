/*
 * Runs the Google Play Games bridge and the two-factor bridge end to end against the local API
 * server that SdkTestSupport starts, with Robolectric running the UI. Each test gets a fresh SDK
 * pointed at that server and has its sign-in modules registered in setUp. tearDown unregisters the
 * four module callbacks so none carries over into the next test. The until helper idles the main
 * looper and polls, so started activities, dialogs and server round trips can be awaited within
 * five seconds. The device-manager tests read the list adapter directly and skip position 0 and
 * the last position, which holds the footer.
 */
package com.sybenex.android.mop;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sybenex.android.mop.internal.ApiStatus;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.InternalCallbackHelper.CallbackId;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcGoogleAuthUnity;
import com.sybenex.android.mop.unity.NcPlatformSdkUnity;
import com.sybenex.android.mop.unity.NcTwoFactorAuthUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import apiserver.PlatformApiServer;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Play Games login through the Google sign-in module (stand-in), and two-factor authentication. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayGameTwoFactorTest {
    /**
     * The same set is unregistered in tearDown and in the module-less test, so every test ends
     * with none of these callbacks registered.
     */
    private static final CallbackId[] MODULE_IDS = {CallbackId.MODULE_GOOGLE_AUTH, CallbackId.MODULE_BEANFUN_AUTH,
            CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK, CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN};
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start();
        // Both URLs point at the local server, so the sign-up page opened during a Play Games
        // login is one this test can request over HTTP.
        NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject().put("api_url", sdk.api)
                .put("sign_up_policy_url", sdk.api + "/signup/proc")));
        sdk.initialize();
        SignInModules.register();
    }

    @After
    public void tearDown() {
        // The callbacks are unregistered before the SDK stops, so a later test in the same JVM
        // never finds one of them left over.
        for (CallbackId id : MODULE_IDS) {
            InternalCallbackHelper.unregisterCallback(id);
        }
        sdk.stop();
    }

    /**
     * Calls a Google bridge method with no parameters and returns the JSON answer that sdk.call
     * collects.
     */
    private JSONObject google(String method) throws Exception {
        return sdk.call(NcGoogleAuthUnity.class, method);
    }

    private JSONObject twoFactor(String method, Object... params) throws Exception {
        return sdk.call(NcTwoFactorAuthUnity.class, method, params);
    }

    /** Idles the main looper until check answers non-null and not false (bounded wait). */
    private static <T> T until(Callable<T> check) throws Exception {
        // Polls every 10 ms for up to 5000 ms, and each pass idles the main looper first so that
        // posted UI work runs before the check is read.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            // A Boolean false counts as not ready, so a check can be a plain condition. Any other
            // non-null value ends the wait at once, including an empty list.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        // Reaching the deadline fails the test instead of returning null to the caller.
        throw new AssertionError("timed out");
    }

    @Test
    public void loginGooglePlayGameLogsThePlayerInWithItsOwnProviderCode() throws Exception {
        // Starts the login without waiting for it. Its answer arrives later under callback id "0",
        // once the sign-up below completes.
        NcGoogleAuthUnity.loginGooglePlayGame("o", "m", "0", params());
        // a new player signs up first: the sign-up page's part, its redirect answered as the web view does
        String signUp = until(() -> {
            // The sign-up URL rides in the started activity's "fragment_arguments" bundle. While
            // no activity has started this returns null, so until keeps polling.
            Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
            return started == null ? null : started.getBundleExtra("fragment_arguments").getString("extra_key_custom_url");
        });
        // Redirects are not followed, so the server's Location header, which carries the
        // login_token, stays readable.
        HttpURLConnection page = (HttpURLConnection) new URL(signUp + "&login_name=pat").openConnection();
        page.setInstanceFollowRedirects(false);
        // Handing the redirect's login_token to the SIGN_UP callback with success true lets the
        // pending login from the first line finish and answer under id "0".
        InternalCallbackHelper.executeCallback(CallbackId.SIGN_UP, true, Uri.parse(page.getHeaderField("Location")).getQueryParameter("login_token"));
        String account = reply("0").getJSONObject("data").getString("game_account_id");

        // After a logout, a second Play Games login must land on the very account created by the
        // sign-up.
        sdk.call(NcAuthUnity.class, "logout");
        assertEquals(account, google("loginGooglePlayGame").getJSONObject("data").getString("game_account_id"));
    }

    @Test
    public void theAuthnTokenSignsThePlayerInAndLogoutSignsItOut() throws Exception {
        // Fetching the authn token alone is expected to leave the player logged in, as the next
        // line checks.
        assertFalse(google("getGooglePlayGameAuthnToken").getJSONObject("data").getString("authn_token").isEmpty());
        assertTrue(google("getGooglePlayGameLoginState").getJSONObject("data").getBoolean("is_login"));

        // A logout answer carries data rather than an error object.
        assertTrue(google("logoutGooglePlayGame").has("data"));
        assertFalse(google("getGooglePlayGameLoginState").getJSONObject("data").getBoolean("is_login"));
    }

    @Test
    public void withoutTheModuleEachPlayGamesJobIsNotInitialised() throws Exception {
        // With the callbacks from setUp removed, each of the four methods must answer
        // NOT_INITIALIZED. The method name is the assertion message, which shows which one failed.
        for (CallbackId id : MODULE_IDS) {
            InternalCallbackHelper.unregisterCallback(id);
        }
        for (String method : new String[]{"loginGooglePlayGame", "logoutGooglePlayGame", "getGooglePlayGameLoginState", "getGooglePlayGameAuthnToken"}) {
            assertEquals(method, NcError.Error.NOT_INITIALIZED.getErrorCode(), google(method).getJSONObject("error").getInt("error"));
        }
    }

    @Test
    public void showRegisterRegistersThisDeviceWhichMakesTwoFactorActive() throws Exception {
        // The device starts unregistered for the logged-in user, so two-factor is inactive until
        // showRegister runs.
        sdk.login();
        assertFalse(twoFactor("getActiveStatus").getJSONObject("data").getBoolean("active"));

        // showRegister answers with the id it registered, which must equal the device auth did the
        // SDK reports.
        assertEquals(NcUtil.getDeviceAuthDidInternal(), twoFactor("showRegister").getJSONObject("data").getString("device_id"));
        assertTrue(twoFactor("getActiveStatus").getJSONObject("data").getBoolean("active"));
        // The ShowRegister lock must be released once the call answers; while it is held,
        // showRegister is refused with UNKNOWN, as the device-manager test shows.
        assertFalse(ApiStatus.isLocked(NcDomain.NcTwoFactorAuth_ShowRegister));
    }

    @Test
    public void authenticateAnswersATokenOfTheUserOnlyOnARegisteredDevice() throws Exception {
        sdk.login();
        // Before registration the server refuses, and its own ERROR_DEVICE_NOT_REGISTERED code
        // reaches the caller unchanged.
        assertEquals(PlatformApiServer.ERROR_DEVICE_NOT_REGISTERED, twoFactor("authenticate", "targetAppId", sdk.appId).getJSONObject("error").getInt("error"));

        twoFactor("showRegister");
        String token = twoFactor("authenticate", "targetAppId", sdk.appId).getJSONObject("data").getString("authn_token");
        // Logging in with the issued token must yield the same user's game account, account-1.
        assertEquals("account-1", sdk.call(NcAuthUnity.class, "loginByAuthnToken", "authnToken", token).getJSONObject("data").getString("game_account_id"));
        assertFalse(ApiStatus.isLocked(NcDomain.NcTwoFactorAuth_Authenticate));
    }

    /** The shown rows: each device's name, "*" marking this device. */
    private static List<String> rows(DeviceTwoFactorManagerDialogFragment manager) {
        // The empty list is the starting point, so a list that is not yet filled returns as empty
        // rather than null.
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = manager.mDeviceRegisteredListView.getAdapter();
        // Position 0 and the last position are not devices, so only positions 1 to count-2 are
        // read. With two devices the count is 4 and positions 1 and 2 are read.
        for (int i = 1; i < adapter.getCount() - 1; i++) {
            View row = adapter.getView(i, null, manager.mDeviceRegisteredListView);
            // The in-use label is visible only on this device's row, and that becomes the trailing
            // "*".
            rows.add(((TextView) row.findViewById(R.id.txt_device_registered_item_alias)).getText()
                    + (row.findViewById(R.id.txt_device_registered_item_in_use).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return rows;
    }

    /** Taps the button of the row (0 = first device) or, with row -1, of the footer. */
    private static void tap(DeviceTwoFactorManagerDialogFragment manager, int row, int button) {
        ListAdapter adapter = manager.mDeviceRegisteredListView.getAdapter();
        // Device rows are offset by one from the adapter positions. With two devices, row 1 maps
        // to position 2, and row -1 maps to the footer at position 3.
        adapter.getView(row < 0 ? adapter.getCount() - 1 : row + 1, null, manager.mDeviceRegisteredListView).findViewById(button).performClick();
    }

    private static DeviceTwoFactorManagerDialogFragment shownManager() throws Exception {
        // The lookup returns null until the fragment is added under its tag, and until waits
        // through that.
        return until(() -> (DeviceTwoFactorManagerDialogFragment) UnityPlayer.currentActivity.getFragmentManager()
                .findFragmentByTag(DeviceTwoFactorManagerDialogFragment.DIALOG_FRAGMENT_KEY_TWO_FACTOR_MANAGER));
    }

    @Test
    public void showDeviceManagerRenamesAndDeletesDevicesOnTheServer() throws Exception {
        sdk.login();
        // Registering under two different stored device ids gives the server two devices. "phone",
        // registered last, is this device's id when the manager opens.
        NcPreference.putDeviceAuthDid("tablet");
        twoFactor("showRegister");
        NcPreference.putDeviceAuthDid("phone");
        twoFactor("showRegister");

        NcTwoFactorAuthUnity.showDeviceManager("o", "m", "dm", params());
        DeviceTwoFactorManagerDialogFragment manager = shownManager();
        // Both rows carry the same name because one device registered twice, and only the current
        // one, the second, is starred.
        assertEquals(Arrays.asList("robolectric", "robolectric*"), until(() -> rows(manager)));
        // the showing lock is held while the manager is shown
        assertEquals(NcError.Error.UNKNOWN.getErrorCode(), twoFactor("showRegister").getJSONObject("error").getInt("error"));

        // Tapping rename opens an edit dialog, and that dialog is the latest one shown.
        tap(manager, 0, R.id.btn_device_registered_item_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.ncmop_base_et_content)).setText("tablet of pat");
        rename.findViewById(R.id.ncmop_base_btn_confirm).performClick();
        // The renamed name only shows once the list has been fetched again from the server, so the
        // test waits for it.
        until(() -> rows(manager).contains("tablet of pat"));

        // Deletes the second row, the current device, and confirms. The single row left therefore
        // carries no "*".
        tap(manager, 1, R.id.btn_device_registered_item_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.ncmop_base_btn_confirm).performClick();
        until(() -> rows(manager).size() == 1);
        // the rows are the server's list, fetched again after each change
        assertEquals(Arrays.asList("tablet of pat"), rows(manager));

        // The footer's confirm button closes the manager and answers callback "dm", after which
        // its showing lock must be free.
        tap(manager, -1, R.id.btn_confirm);
        assertTrue(reply("dm").has("data"));
        assertFalse(ApiStatus.isLocked(NcDomain.NcTwoFactorAuth_ShowDeviceManager));
    }

    @Test
    public void deviceRowsPairEachIdWithItsOwnDeviceInTheServersOrder() throws Exception {
        // Builds the server's device list by hand, and includes one entry with an empty device_id.
        JSONArray devices = new JSONArray();
        for (String[] device : new String[][]{{"d-9", "first"}, {"", "no id"}, {"d-1", "second"}, {"d-5", "third"}}) {
            devices.put(new JSONObject().put("device_id", device[0]).put("description", device[1]).put("registered", "2026-01-02T03:04:05"));
        }
        // "d-1" is the current device id passed in, so the row for "second" must be the one
        // starred.
        DeviceTwoFactorManagerDialogFragment manager = DeviceTwoFactorManagerDialogFragment.newInstance(3, devices, "d-1", null);
        // commitNow adds the fragment synchronously, so its list view exists before rows reads it.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(manager, "m").commitNow();
        // The entry with an empty id is dropped. The star still lands on "second", whose id is
        // "d-1", so each name stays paired with its own id after the drop.
        assertEquals(Arrays.asList("first", "second*", "third"), rows(manager));

        // Row 2 must be "third" and not the entry that sat at index 3 before the drop, so the
        // delete question names "third".
        tap(manager, 2, R.id.btn_device_registered_item_delete);
        TextView question = ShadowDialog.getLatestDialog().findViewById(R.id.ncmop_base_tv_content);
        assertTrue(question.getText().toString(), question.getText().toString().contains("third"));
    }
}
