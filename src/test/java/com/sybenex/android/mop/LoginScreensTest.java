/*
 * Drives the login dialogs through the Unity bridge and checks what reaches each callback. setUp
 * points the API and both login URLs, plus the third-party auth URL, at the local server, so every
 * provider login is answered there. show invokes a bridge method reflectively without waiting, and
 * shown idles until a dialog fragment of the wanted class is actually showing. view and row then
 * find views by resource name, so tests tap the same views a user would. Stored accounts are built
 * from server-issued sessions, so picking one can really log in.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sybenex.android.mop.NcLoginDialogFragment.DisplayProviderType;
import com.sybenex.android.mop.internal.ApiStatus;
import com.sybenex.android.mop.internal.ShowLoginListViewAdapter;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcPlatformSdkUnity;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screens: showLogin (providers, country selection), showSimpleLogin and the stored-sessions picker. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    private SdkTestSupport sdk;
    private Activity activity;
    /**
     * Incremented for each show call, so every call waits on its own callback id.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start();
        JSONObject env = new JSONObject();
        for (String key : new String[]{"api_url", "login_api_url", "login_web_url", "thirdparty_auth_web_url"}) {
            env.put(key, sdk.api);
        }
        NcPlatformSdkUnity.setEnvironment(params("environment", env));
        sdk.initialize();
        // Kept in step with UnityPlayer.currentActivity; the activity-loss test replaces both
        // together.
        activity = UnityPlayer.currentActivity;
    }

    @After
    public void tearDown() {
        // a screen left open keeps the showing lock, which is JVM-wide
        ApiStatus.releaseLock(NcDomain.NcAuth_ShowLogin);
        ApiStatus.releaseLock(NcDomain.NcAuth_ShowSimpleLogin);
        sdk.stop();
    }

    /** Calls the bridge method (cancelable, handleable, loginTypes) without waiting; returns its callback id. */
    private String show(String method, boolean cancelable, String... loginTypes) throws Exception {
        String id = "call-" + ++calls;
        // All the show methods share the signature of four strings, so one reflective lookup
        // serves showLogin and showSimpleLogin. The parameters travel as a JSON string.
        NcAuthUnity.class.getMethod(method, String.class, String.class, String.class, String.class).invoke(null, "o", "m", id,
                params("cancelable", cancelable, "handleable", true, "loginTypes", new JSONArray(Arrays.asList(loginTypes))));
        return id;
    }

    /** The shown dialog fragment of that class (bounded wait), its views built. */
    private DialogFragment shown(Class<? extends DialogFragment> type) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                // Only a fragment whose dialog exists and is showing counts, so a fragment that is
                // merely added or already dismissed is passed over.
                Dialog dialog = type.isInstance(fragment) ? ((DialogFragment) fragment).getDialog() : null;
                if (dialog != null && dialog.isShowing()) {
                    return (DialogFragment) fragment;
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Idles until the callback got that many results (bounded wait). */
    private static List<NcResult> await(List<NcResult> results, int count) throws Exception {
        // The loop stops as soon as the count is reached. The assertion below also fails if more
        // results than expected arrived.
        for (long end = System.currentTimeMillis() + 5000; results.size() < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
        return results;
    }

    /** A stored account, as a login saves it. */
    private JSONObject user(String userId, String loginType, String userName) throws Exception {
        // The session and secret come from the server, so a stored account built here is one the
        // server accepts. Its game account id is "ga-" plus the user id.
        JSONObject session = sdk.server.issueSession(userId, "ga-" + userId);
        return new JSONObject().put("user_id", userId).put("login_type", loginType).put("user_name", userName)
                .put("session", session.getString("session")).put("session_secret", session.getString("session_secret"));
    }

    private static <T extends View> T view(DialogFragment fragment, String id) {
        // Ids are resolved by name through ResourceUtils and then searched for in the dialog's own
        // view tree.
        return fragment.getDialog().findViewById(ResourceUtils.getIdResId(fragment.getActivity(), id));
    }

    /** The row the list shows at that position, as the list builds it. */
    private static View row(DialogFragment fragment, String list, int position) {
        ListView listView = view(fragment, list);
        // Each call builds a fresh row with no recycled view, so clicks reach the listeners the
        // adapter attaches.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static void back(DialogFragment fragment) {
        Dialog dialog = fragment.getDialog();
        // Both a down and an up event are dispatched, because a Dialog handles back on the key-up
        // that follows a tracked key-down.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static int error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getInt("error");
    }

    @Test
    public void showLoginLogsInWithTheTappedProvider() throws Exception {
        String id = show("showLogin", false, "twitter", "guest");
        DialogFragment dialog = shown(NcLoginDialogFragment.class);
        // Position 1 is guest because the list keeps the given order of twitter then guest.
        row(dialog, "list_login_provider", 1).performClick();
        assertTrue(reply(id).getJSONObject("data").getString("game_account_id").startsWith("ga-guest"));
        assertEquals("guest", NcAuthUnity.getLastLoggedInLoginType(params()));
        // A successful login removes the dialog.
        assertFalse(dialog.isAdded());
        // the showing lock was released: the next screen opens
        id = show("showLogin", true, "guest");
        // This second screen can open only because the first one released the showing lock.
        // Pressing back closes it, and reading its reply lets the cancel finish.
        back(shown(NcLoginDialogFragment.class));
        reply(id);
    }

    @Test
    public void providerListKeepsTheGivenOrderOfTypesWithAButtonAndRebuildsRecycledRows() throws Exception {
        // From np_email, np_account, guest, np_email and steam, the list keeps np_email, guest and
        // steam. The repeated np_email is dropped, and so is np_account, which has no button.
        String id = show("showLogin", true, "np_email", "np_account", "guest", "np_email", "steam");
        DialogFragment dialog = shown(NcLoginDialogFragment.class);
        ListView list = view(dialog, "list_login_provider");
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        List<DisplayProviderType> expected = Arrays.asList(DisplayProviderType.np_email, DisplayProviderType.guest, DisplayProviderType.steam);
        assertEquals(expected, items);
        // a row handed back for reuse is built again for its new position
        List<DisplayProviderType> clicked = new ArrayList<>();
        // A standalone adapter whose click listener records the tapped type, so recycling can be
        // checked without the dialog.
        ShowLoginListViewAdapter adapter = new ShowLoginListViewAdapter(activity, false, clicked::add);
        adapter.addItems(expected);
        // Row 0's view is handed back as the convert view for position 1. The click must report
        // guest, which shows the row was rebound to its new item.
        adapter.getView(1, adapter.getView(0, null, list), list).performClick();
        assertEquals(Arrays.asList(DisplayProviderType.guest), clicked);
        back(dialog);
        reply(id);
    }

    @Test
    public void closeAndBackCancelOnlyACancelableScreenAndBadParamsAreRefused() throws Exception {
        // An empty type list and the two lists with plaync or myspace are each refused with
        // INVALID_PARAMETER, and no dialog is shown.
        for (String[] types : new String[][]{{}, {"guest", "plaync"}, {"guest", "myspace"}}) {
            assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(reply(show("showLogin", true, types))));
        }
        // Malformed JSON is refused too, and the error carries the ShowSimpleLogin domain code.
        NcAuthUnity.showSimpleLogin("o", "m", "bad", "{");
        assertEquals(NcDomain.NcAuth_ShowSimpleLogin.getCode(), reply("bad").getJSONObject("error").getInt("domain"));
        String id = show("showLogin", true, "guest");
        view(shown(NcLoginDialogFragment.class), "img_close").performClick();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(reply(id)));

        id = show("showLogin", false, "guest");
        DialogFragment dialog = shown(NcLoginDialogFragment.class);
        // A screen that cannot be canceled hides its close button.
        assertEquals(View.GONE, view(dialog, "btn_login_close").getVisibility());
        back(dialog);
        shadowOf(Looper.getMainLooper()).idle();
        // Back is ignored on such a screen, and the dialog stays added until a provider is tapped.
        assertTrue(dialog.isAdded());
        row(dialog, "list_login_provider", 0).performClick();
        assertTrue(reply(id).has("data"));
    }

    @Test
    public void showSimpleLoginIsFreedWhenItsActivityGoes() throws Exception {
        // The simple login is shown on an activity that is then destroyed while the dialog is
        // still up.
        ActivityController<Activity> gone = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = activity = gone.get();
        show("showSimpleLogin", true, "guest");
        shown(NcLoginDialogFragment.class);
        gone.destroy();
        // The second call reaches a dialog on the new activity only if destroying the old one
        // freed the showing lock.
        UnityPlayer.currentActivity = activity = Robolectric.buildActivity(Activity.class).setup().get();
        String id = show("showSimpleLogin", true, "guest");
        back(shown(NcLoginDialogFragment.class));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(reply(id)));
    }

    @Test
    public void multinationalLoginAsksTheCountryFirstAndKeepsThePick() throws Exception {
        // The server reports TW as the located country, so the picker opens with it checked.
        sdk.server.country = "TW";
        String id = show("showLogin", true, "nct", "guest");
        DialogFragment picker = shown(NcCountrySelectionDialogFragment.class);
        ListView countries = view(picker, "list_country_selection");
        // the located country is checked; the user picks the other one, global
        assertEquals(activity.getString(R.string.ncmop_login_select_country_tw), countries.getItemAtPosition(countries.getCheckedItemPosition()));
        // With two entries, 1 minus the checked position flips the choice. If TW is at 0, position
        // 1, global, becomes checked.
        countries.setItemChecked(1 - countries.getCheckedItemPosition(), true);
        view(picker, "btn_country_selection_confirm").performClick();
        row(shown(NcLoginDialogFragment.class), "list_login_provider", 0).performClick();
        assertTrue(reply(id).has("data"));
        // The global pick is stored as "ZZ" and used by later multinational logins.
        assertEquals("ZZ", NcPreference.getMultinationalLoginCountryCode());
        // the kept country skips the picker; the screen's country button opens it again
        id = show("showLogin", true, "nct", "guest");
        // With a stored country the login screen shows straight away. Its country button opens the
        // picker again, and backing out of the picker cancels the whole call.
        view(shown(NcLoginDialogFragment.class), "btn_login_select_country").performClick();
        back(shown(NcCountrySelectionDialogFragment.class));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(reply(id)));
    }

    @Test
    public void simpleLoginShowsLoginFirstThenLogsInWithTheStoredAccountRefreshingItsSession() throws Exception {
        // No account is stored yet, so the simple login shows the provider list first.
        String id = show("showSimpleLogin", true, "guest");
        row(shown(NcLoginDialogFragment.class), "list_login_provider", 0).performClick();
        String account = reply(id).getJSONObject("data").getString("game_account_id");
        String stored = NcPreference.getSession();
        // Logging in afresh and then expiring the stored session forces the next simple login to
        // refresh that session.
        sdk.login();
        sdk.server.expireSession(stored);

        id = show("showSimpleLogin", true, "guest");
        // With a stored account, the simple login shows the stored-accounts list instead, and
        // picking row 0 logs in the same account.
        row(shown(NcSimpleLoginDialogFragment.class), "list_simple_login", 0).performClick();
        assertEquals(account, reply(id).getJSONObject("data").getString("game_account_id"));
        assertEquals("guest", NcAuthUnity.getLastLoggedInLoginType(params()));
        // The stored session has been replaced by a refreshed one.
        assertNotEquals(stored, NcPreference.getUserList().get(0).getString("session"));
    }

    @Test
    public void storedAccountsShowTheirMemoAndCanBeRenamedAndDeleted() throws Exception {
        // Two stored accounts, with no memo set yet.
        NcPreference.putUserList(Arrays.asList(user("u1", "google", "Gina"), user("u2", "guest", "Gus")));
        String id = show("showSimpleLogin", true, "guest");
        DialogFragment dialog = shown(NcSimpleLoginDialogFragment.class);
        View first = row(dialog, "list_simple_login", 0);
        // Without a memo, the row shows the user name as its display name.
        assertEquals("Gina", ((TextView) first.findViewById(ResourceUtils.getIdResId(activity, "txt_simple_login_item_display_name"))).getText());

        first.findViewById(ResourceUtils.getIdResId(activity, "btn_simple_login_item_edit")).performClick();
        Dialog memo = ShadowDialog.getLatestDialog();
        ((TextView) memo.findViewById(ResourceUtils.getIdResId(activity, "ncmop_base_et_content"))).setText("main");
        memo.findViewById(ResourceUtils.getIdResId(activity, "ncmop_base_btn_confirm")).performClick();
        // Confirming the edit dialog saves the memo on the stored user.
        assertEquals("main", NcPreference.getUser("u1").getString("memo"));
        first = row(dialog, "list_simple_login", 0);
        // The rebuilt row shows the memo as its display name and moves the user name to the email
        // line.
        assertEquals("main", ((TextView) first.findViewById(ResourceUtils.getIdResId(activity, "txt_simple_login_item_display_name"))).getText());
        assertEquals("Gina", ((TextView) first.findViewById(ResourceUtils.getIdResId(activity, "txt_simple_login_item_email"))).getText());

        row(dialog, "list_simple_login", 1).findViewById(ResourceUtils.getIdResId(activity, "btn_simple_login_item_delete")).performClick();
        // Deleting the second account removes it from the stored list and from the shown list at
        // once.
        assertEquals(1, NcPreference.getUserList().size());
        assertEquals(1, ((ListView) view(dialog, "list_simple_login")).getAdapter().getCount());
        view(dialog, "img_close").performClick();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(reply(id)));
    }

    @Test
    public void storedSessionsPickerAnswersEmptyAnotherLoginAndCancelAndClosesOnALogin() throws Exception {
        List<NcResult> results = new ArrayList<>();
        // With no stored accounts, the picker answers EMPTY_STORED_SESSIONS through the callback
        // right away.
        NcAuth.showStoredSessionsForLogin(activity, true, results::add);
        assertEquals(NcError.Error.EMPTY_STORED_SESSIONS.getErrorCode(), await(results, 1).get(0).getError().optInt("error"));

        NcPreference.putUserList(Arrays.asList(user("u1", "google", "Gina")));
        NcAuth.showStoredSessionsForLogin(activity, true, results::add);
        // The add-account button ends the picker with NEED_ANOTHER_LOGIN, so the caller can run
        // another login.
        view(shown(NcSimpleLoginDialogFragment.class), "btn_simple_login_add_account").performClick();
        assertEquals(NcError.Error.NEED_ANOTHER_LOGIN.getErrorCode(), await(results, 2).get(1).getError().optInt("error"));
        NcAuth.showStoredSessionsForLogin(activity, true, results::add);
        // The close button answers USER_CANCELED. The results list keeps growing, so each await
        // checks the next index.
        view(shown(NcSimpleLoginDialogFragment.class), "img_close").performClick();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), await(results, 3).get(2).getError().optInt("error"));

        // a login by another path closes the picker (AuthManagerNew listens to logins)
        NcAuth.showStoredSessionsForLogin(activity, true, results::add);
        DialogFragment picker = shown(NcSimpleLoginDialogFragment.class);
        // A login made through the bridge, not through the picker, must dismiss the open picker.
        sdk.call(NcAuthUnity.class, "login", "loginType", "guest");
        assertFalse(picker.isAdded());
    }
}
