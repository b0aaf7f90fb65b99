/*
 * Drives the account-merge PIN flow end to end through the Unity bridge methods under Robolectric,
 * with sdk.server issuing sessions and answering the flow. Each test switches users by writing a
 * session into NcPreference and calls a bridge method by reflection. It then takes the activity
 * the SDK started and works its dialog views by tag and id until the bridge reply arrives. Every
 * wait goes through await, which idles the main looper repeatedly. Every screen launched is kept
 * so that tearDown can destroy it.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.ui.auth.ShowPinCodeForAccountMergingActivity;
import com.sybenex.android.mop.ui.auth.ShowPinCodeForAccountMergingDialogFragment;
import com.sybenex.android.mop.ui.auth.ShowPinCodeForAccountMergingDialogFragment.Companion.ShowPinCodeForAccountMergingEvent.TimerLimitExpired;
import com.sybenex.android.mop.ui.auth.presenter.ShowPinCodeForAccountMergingPresenter;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcUserUnity;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account merge with PIN code, called as Unity calls it. One process plays both devices:
 * the device showing the PIN (user-a) and the one entering it (user-b) meet only through the server
 * stand-in; the SDK holds one merge presenter, so device 1's is put back once device 2 is done.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountMergeTest {
    /**
     * Fragment tags of the PIN screen and the PIN input screen; find and view look fragments up by
     * these tags.
     */
    private static final String PIN = "dialog_fragment_show_pin_code_for_account_merging";
    private static final String INPUT = "dialog_fragment_show_pin_code_input_for_account_merging";
    private SdkTestSupport sdk;
    /**
     * Counter behind unique callback ids, so the reply to each bridge call can be told apart.
     */
    private int calls;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
    }

    @After
    public void tearDown() {
        // the screens' timers stop with them, and poll no later test's flow
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        sdk.stop();
    }

    private void loginAs(String userId, String gameAccountId) {
        JSONObject s = sdk.server.issueSession(userId, gameAccountId);
        // Stored so that the next bridge call runs as this user.
        NcPreference.putSession(s.optString("session"));
        NcPreference.putSessionSecret(s.optString("session_secret"));
    }

    /** Calls the bridge without waiting for its reply; returns the callback id. */
    private String start(String method) throws Exception {
        // Ids run merge-1, merge-2 and so on within one test; the tests later pass an id to reply
        // to read that call's answer.
        String id = "merge-" + ++calls;
        // Each bridge method used here is static and takes four strings, the last being the JSON
        // parameters with an empty options object.
        NcAuthUnity.class.getMethod(method, String.class, String.class, String.class, String.class)
                .invoke(null, "o", "m", id, params("options", new JSONObject()));
        return id;
    }

    /** Idles the main looper until the value is there (bounded wait). */
    private static <T> T await(Callable<T> value) throws Exception {
        // Polls every 10 ms for at most 10 seconds of wall time, idling the main looper before
        // each check so that posted work runs.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.call();
            // Both null and Boolean.FALSE mean not ready yet, so the same helper can wait for
            // views and for conditions that must become true.
            if (found != null && !Boolean.FALSE.equals(found)) {
                return found;
            }
        }
        // fail throws, so the return below is never reached.
        fail("waited in vain");
        return null;
    }

    /** The merge activity the SDK started, launched as the system would. */
    private Activity launched() throws Exception {
        // Takes the next intent the app started and removes it, so successive calls get successive
        // screens.
        Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // setup runs the activity through create, start and resume as a real launch would, and the
        // controller is kept for tearDown.
        screens.add(Robolectric.buildActivity(ShowPinCodeForAccountMergingActivity.class, intent).setup());
        return (Activity) screens.get(screens.size() - 1).get();
    }

    private static View view(Activity activity, String tag, String id) throws Exception {
        return await(() -> find(activity, tag, id));
    }

    /** The view as the screen is now, or null; idles nothing, so several finds see one state. */
    private static View find(Activity activity, String tag, String id) {
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Null while the fragment or its dialog is not there yet, which await reads as not ready.
        return f == null || f.getDialog() == null ? null : f.getDialog().findViewById(ResourceUtils.getIdResId(activity, id));
    }

    /** A view of the alert shown last. */
    private static View alert(Activity activity, String id) throws Exception {
        // Looks in whichever dialog was shown most recently, so it must come after the action that
        // raised the alert.
        return await(() -> ShadowDialog.getLatestDialog().<View>findViewById(ResourceUtils.getIdResId(activity, id)));
    }

    /**
     * The 8 digits the PIN screen shows, once they differ from the given ones. All 8 are read
     * between two idles of the main looper: a refresh landing mid-read would mix two PINs.
     */
    private static String pin(Activity activity, String not) throws Exception {
        return await(() -> {
            StringBuilder pin = new StringBuilder();
            for (int i = 1; i <= 8; i++) {
                View digit = find(activity, PIN, "tv_pin_code_num_" + i);
                if (digit == null) {
                    return null;
                }
                pin.append(((TextView) digit).getText());
            }
            // A missing digit, or a PIN equal to not, means keep waiting; with not null, the first
            // full PIN shown is taken.
            return pin.length() == 8 && !pin.toString().equals(not) ? pin.toString() : null;
        });
    }

    /**
     * Fills the input fields one digit each and then presses confirm; for example, "12345678" puts
     * "1" in et_input_pin_code_1. Each view lookup waits for its field to appear.
     */
    private static void enter(Activity activity, String pin) throws Exception {
        for (int i = 1; i <= 8; i++) {
            ((TextView) view(activity, "dialog_fragment_show_pin_code_input_for_account_merging", "et_input_pin_code_" + i))
                    .setText(pin.substring(i - 1, i));
        }
        view(activity, "dialog_fragment_show_pin_code_input_for_account_merging", "btn_confirm").performClick();
    }

    private static ShowPinCodeForAccountMergingPresenter presenter() {
        // Java reaches a Kotlin internal member under its name plus $ and the module name; this is
        // the SDK's single current merge presenter.
        return AuthManagerNew.INSTANCE.getShowPinCodeForAccountMergingPresenter$mop();
    }

    private static int error(JSONObject reply) {
        // 0 when the reply has no error object, so an expected 0 in the assertions means success.
        return reply.optJSONObject("error") == null ? 0 : reply.optJSONObject("error").optInt("error");
    }

    @Test
    public void pinShownByOneUserAndEnteredByAnotherMergesTheAccounts() throws Exception {
        loginAs("user-a", "ga-a");
        String shown = start("showPinCodeForAccountMerging");
        Activity device1 = launched();
        String pin = pin(device1, null);
        // Saved now because device 2's flow takes over the SDK's single presenter slot.
        ShowPinCodeForAccountMergingPresenter showing = presenter();

        loginAs("user-b", "ga-b");
        String entered = start("showPinCodeInputForAccountMerging");
        enter(launched(), pin);
        // The entered PIN links both game accounts, so the input flow replies with each of them as
        // a conflicted account.
        assertEquals("[{\"game_account_id\":\"ga-a\"},{\"game_account_id\":\"ga-b\"}]",
                reply(entered).getJSONObject("data").getJSONArray("conflicted_accounts").toString());

        // merge;end answers "working" once, then "completed"
        assertEquals(0, error(sdk.call(NcAuthUnity.class, "mergeAccount", "targetGameAccountId", "ga-b")));
        // The merge leaves the current user as user-a, with ga-b as its game account.
        assertEquals("user-a", NcUserUnity.getUserId(params()));
        assertEquals("ga-b", NcUserUnity.getGameAccountId(params()));

        // device 1 polls on: the PIN was entered, the merge completed
        AuthManagerNew.INSTANCE.setShowPinCodeForAccountMergingPresenter$mop(showing);
        assertEquals(0, error(reply(shown)));
        // The completed flow also clears the presenter slot.
        assertNull(presenter());
    }

    @Test
    public void refreshedPinReplacesTheOldOneAndStopsOnceEntered() throws Exception {
        loginAs("user-a", "ga-a");
        String shown = start("showPinCodeForAccountMerging");
        Activity device1 = launched();
        String old = pin(device1, null);
        ShowPinCodeForAccountMergingDialogFragment screen =
                (ShowPinCodeForAccountMergingDialogFragment) device1.getFragmentManager().findFragmentByTag(PIN);
        // Fires the timer-expiry event directly, so the refresh runs without waiting out the PIN's
        // lifetime.
        screen.getOnEventHandler$mop().invoke(TimerLimitExpired.INSTANCE);
        // Waits for a PIN different from the old one, which proves the screen now shows the
        // refreshed PIN.
        String pin = pin(device1, old);
        // Captured after the refresh, so the presenter restored later is the one that shows the
        // new PIN.
        ShowPinCodeForAccountMergingPresenter showing = presenter();

        // the old PIN is wrong (75718): the alert shows and the input stays for another try
        loginAs("user-b", "ga-b");
        String entered = start("showPinCodeInputForAccountMerging");
        Activity device2 = launched();
        enter(device2, old);
        alert(device2, "btn_show_pin_code_error_dialog_confirm").performClick();
        // The refreshed PIN is accepted where the old one was refused.
        enter(device2, pin);
        assertEquals(2, reply(entered).getJSONObject("data").getJSONArray("conflicted_accounts").length());

        // a refresh after the PIN was entered answers 75714: no new PIN, the progress screen instead
        loginAs("user-a", "ga-a");
        AuthManagerNew.INSTANCE.setShowPinCodeForAccountMergingPresenter$mop(showing);
        screen.getOnEventHandler$mop().invoke(TimerLimitExpired.INSTANCE);
        // cancel on it asks first, then answers USER_CANCELED
        view(device1, PIN + "_progress", "btn_cancel").performClick();
        alert(device1, "btn_confirm_alert_dialog_ok").performClick();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(reply(shown)));
    }

    @Test
    public void expiredPinSessionAndMergeWithNothingToChooseAnswerTheirErrors() throws Exception {
        // no PIN once the two-channel session ran out (75705): the flow ends with that error
        sdk.server.twoChannelAuthLifetimeMs = 0;
        loginAs("user-a", "ga-a");
        String expired = start("showPinCodeForAccountMerging");
        launched();
        assertEquals(75705, error(reply(expired)));

        // a source user with no game account: merge;end completes at once instead of "obligated"
        sdk.server.twoChannelAuthLifetimeMs = 60000;
        // Still logged in as user-a from above, so this PIN is shown for user-a's game account
        // ga-a.
        start("showPinCodeForAccountMerging");
        String pin = pin(launched(), null);
        loginAs("user-c", null);
        String entered = start("showPinCodeInputForAccountMerging");
        enter(launched(), pin);
        assertEquals(NcError.Error.INVALID_MERGE_STATUS.getErrorCode(), error(reply(entered)));
    }

    @Test
    public void twoQuickTapsOnTheGuideLinkOpenTheGuideOnce() throws Exception {
        loginAs("user-b", "ga-b");
        String entered = start("showPinCodeInputForAccountMerging");
        Activity device2 = launched();
        View link = view(device2, INPUT, "ll_connect_guide");
        // The two clicks run back to back with no idle in between, which is the quick double tap
        // under test.
        link.performClick();
        link.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The guide is its own fragment, found by its tag once the looper has run.
        assertNotNull(device2.getFragmentManager().findFragmentByTag("dialog_fragment_show_pin_code_for_account_merging_guide"));
        // Cancel on the input screen answers USER_CANCELED even with the guide up.
        view(device2, INPUT, "btn_cancel").performClick();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(reply(entered)));
    }

    @Test
    public void obligationsOtherThanOneAreUnmergeable() throws Exception {
        ShowPinCodeForAccountMergingPresenter p = new ShowPinCodeForAccountMergingPresenter(null, MetaData.get(), r -> { });
        // Exactly one obligation is mergeable: none or two give null, while one with no game
        // accounts gives an empty conflicted_accounts list.
        assertNull(p.parseObligationsResult$mop(new NcJSONObject("{\"obligations\":[]}")));
        assertNull(p.parseObligationsResult$mop(new NcJSONObject("{\"obligations\":[{\"game_accounts\":[]},{\"game_accounts\":[]}]}")));
        assertEquals("{\"conflicted_accounts\":[]}",
                p.parseObligationsResult$mop(new NcJSONObject("{\"obligations\":[{\"game_accounts\":[]}]}")).toString());
    }

    @Test
    public void mergeWithoutPinInputLeavesNoPresenterBehind() throws Exception {
        // Clears any stored PIN-input data, so the merge lacks its prerequisite.
        AuthManagerNew.INSTANCE.setShowPinCodeDataAfterInputCompleted$mop(null);
        loginAs("user-b", "ga-b");
        JSONObject refused = sdk.call(NcAuthUnity.class, "mergeAccount", "targetGameAccountId", "ga-b");
        assertEquals(NcError.Error.MERGE_PREREQUISITE_REQUIRED.getErrorCode(), error(refused));
        // a merge screen opened later finds no finished flow to run (and answer) again
        int messages = UnityPlayer.MESSAGES.size();
        Robolectric.buildActivity(ShowPinCodeForAccountMergingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(messages, UnityPlayer.MESSAGES.size());
    }
}
