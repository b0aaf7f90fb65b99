/*
 * Tests showAgreement by calling the Unity entry point, finding the dialog it shows, clicking its
 * views by resource name and reading the JSON reply sent for each callback id. setUp starts an
 * initialized SDK and tearDown stops it. The main looper is idled after every show and every round
 * of clicks, so that posted UI work and replies have run before the asserts. Several tests show
 * more than one dialog on the same SDK, and this works only because each answer frees the domain
 * lock that a showing dialog holds.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.sybenex.android.mop.internal.ApiStatus;
import com.sybenex.android.mop.unity.NcPlatformSdkUnity;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** showAgreement: the agreement dialog, its answers per display type, its ways out and its links. */
@RunWith(RobolectricTestRunner.class)
public class AgreementDialogTest {
    /**
     * The lock key that the tests pass to ApiStatus.isLocked to check that an answer has freed the
     * lock.
     */
    private static final NcDomain DOMAIN = NcDomain.NcPlatformSdk_ShowAgreement;
    private SdkTestSupport sdk;
    /**
     * The dialog that view and tap search for ids. A test points it at another dialog while a
     * popup is on top, then points it back.
     */
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
    }

    @After
    public void tearDown() {
        if (dialog != null) {
            dialog.dismiss(); // the lock is static: free it for the next test
            shadowOf(Looper.getMainLooper()).idle();
        }
        sdk.stop();
    }

    /**
     * The terms and privacy URLs point at the test server's /terms and /privacy. Idling after the
     * call lets the dialog be created before getLatestDialog takes it.
     */
    private Dialog show(String callbackId, int displayType) throws Exception {
        JSONObject urls = new JSONObject().put("termsUrl", sdk.api + "/terms").put("privacyUrl", sdk.api + "/privacy");
        NcPlatformSdkUnity.showAgreement("o", "m", callbackId, params("displayType", displayType, "urls", urls));
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        return dialog;
    }

    /**
     * ResourceUtils turns the id name into a resource id within the dialog's context, so tests
     * refer to views by their layout names.
     */
    private View view(String id) {
        return dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), id));
    }

    /**
     * All the clicks run first and the looper is idled once at the end, so work posted by one
     * click is still pending during the next click.
     */
    private void tap(String... ids) {
        for (String id : ids) {
            view(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAnswersTheChoicesAndReleasesTheLock() throws Exception {
        // With all three boxes ticked on type 1, start must report both push flags as "1", close
        // the dialog and leave the domain unlocked.
        assertTrue(show("1", 1).isShowing());
        tap("chk_agreement_0", "chk_agreement_1", "chk_agreement_2", "btn_start");
        JSONObject push = reply("1").getJSONObject("data").getJSONObject("push_options");
        assertEquals("1", push.getString("ad_push_enable"));
        assertEquals("1", push.getString("night_push_enable"));
        assertFalse(dialog.isShowing());
        assertFalse(ApiStatus.isLocked(DOMAIN));
    }

    /** Per type: rows shown, sub row, start enabled by the required boxes alone, and start's answer. */
    @Test
    public void rowsAndAnswerPerDisplayType() throws Exception {
        // Each entry reads "rows sub|- ad,night,newsletter", where "-" means the key or row is
        // absent, and index 0 is unused so the index equals the type. For example, type 6 expects
        // "4 sub 0,0,-": four rows, the sub row visible, both push flags "0" after only boxes 0
        // and 1 are ticked, and no extras.
        String[] expected = {null, "3 sub 1,0,-", "3 - 1,-,-", "3 - 1,-,-", "2 - 1,-,-", "3 - 1,-,0", "4 sub 0,0,-"};
        for (int type = 1; type <= 6; type++) {
            show("t" + type, type);
            int rows = 0;
            // Counts how many of row_agreement_0 to row_agreement_3 are visible.
            for (int i = 0; i < 4; i++) {
                rows += view("row_agreement_" + i).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            // Only boxes 0 and 1 are ticked, so start is enabled at this point for every type
            // except 2 and 3, which also require box 2.
            tap("chk_agreement_0", "chk_agreement_1");
            boolean thirdRequired = type == 2 || type == 3;
            assertEquals(!thirdRequired, view("btn_start").isEnabled());
            if (thirdRequired) {
                tap("chk_agreement_2");
            }
            tap("btn_start");
            JSONObject data = reply("t" + type).getJSONObject("data");
            JSONObject push = data.getJSONObject("push_options");
            JSONObject extras = data.optJSONObject("extras");
            // optString with a "-" default, plus the null check on extras, turn an absent key into
            // "-" so that absence can be compared as text.
            String got = rows + (view("tablerow_agreement_sub").getVisibility() == View.VISIBLE ? " sub " : " - ")
                    + push.optString("ad_push_enable", "-") + "," + push.optString("night_push_enable", "-") + ","
                    + (extras == null ? "-" : extras.getString("newsletter_enable"));
            assertEquals("type " + type, expected[type], got);
        }
    }

    /** Back, cancel and dismiss answer USER_CANCELED and free the lock; a second show meanwhile is refused. */
    @Test
    public void everyOtherWayOutIsUserCanceled() throws Exception {
        // Way 0 is back, way 1 is cancel and way 2 is dismiss. Each round shows a fresh type 6
        // dialog under its own callback id.
        for (int way = 0; way < 3; way++) {
            show("c" + way, 6);
            // While the first dialog holds the lock, a second showAgreement is answered at once
            // with UNKNOWN rather than being queued.
            NcPlatformSdkUnity.showAgreement("o", "m", "busy" + way, params("displayType", 1));
            JSONObject busy = reply("busy" + way).getJSONObject("error");
            assertEquals(NcError.Error.UNKNOWN.getErrorCode(), busy.getInt("error"));
            if (way == 0) {
                dialog.onBackPressed();
            } else if (way == 1) {
                dialog.cancel();
            } else {
                dialog.dismiss();
            }
            // The first dialog's own callback receives USER_CANCELED whichever way it was closed.
            assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), reply("c" + way).getJSONObject("error").getInt("error"));
            assertFalse(ApiStatus.isLocked(DOMAIN));
        }
    }

    /** Row 0's detail link opens the terms page in the web view; row 2's (type 2) the transfer popup. */
    @Test
    public void detailLinksOpenTheWebViewAndThePopup() throws Exception {
        // Type 2 is used because there row 2's label carries a detail link. The agreement dialog
        // is saved before the popup replaces the field.
        show("1", 2);
        Dialog agreement = dialog;
        // The span's onClick is invoked directly instead of simulating a touch on the text.
        link("txt_agreement_0").onClick(view("txt_agreement_0"));
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = UnityPlayer.currentActivity;
        assertTrue(activity.getFragmentManager().findFragmentByTag("NcWebViewFragment") instanceof NcWebViewDialogFragment);

        link("txt_agreement_2").onClick(view("txt_agreement_2"));
        shadowOf(Looper.getMainLooper()).idle();
        // The popup becomes the current dialog only so that tap can find its agree button.
        dialog = ShadowDialog.getLatestDialog();
        tap("btn_agree_agreement_gdpr");
        dialog = agreement;
        // Agreeing in the popup must tick box 2 in the agreement dialog underneath.
        assertTrue(((android.widget.CheckBox) view("chk_agreement_2")).isChecked());
    }

    /** The detail link: the clickable span after the label's own. */
    private ClickableSpan link(String id) {
        // The label's own clickable span starts at offset 0. The first span that starts later is
        // taken as the detail link, in the order getSpans returns them.
        Spanned text = (Spanned) ((TextView) view(id)).getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.getSpanStart(span) > 0) {
                return span;
            }
        }
        throw new AssertionError("no detail link on " + id + ": " + text);
    }
}
