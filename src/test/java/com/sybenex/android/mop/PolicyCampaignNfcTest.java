/*
 * Robolectric tests that drive policy consent, campaigns and the NFC coupon reader through their
 * Unity-facing classes against the API server run by SdkTestSupport. Every test starts from a
 * fresh, logged-in SDK whose GDPR policy page points at the server's /gdpr path. Synchronous calls
 * go through sdk.call and return the reply at once. Asynchronous ones pass a message id and are
 * read back later with reply(id). Screens are reached by idling the main looper until the expected
 * dialog fragment appears. The NFC tests rebuild the reader activity from the intent the SDK
 * starts and collect what its internal callback receives in nfcAnswer.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.unity.NcCampaignUnity;
import com.sybenex.android.mop.unity.NcPlatformSdkUnity;
import com.sybenex.android.mop.unity.NcPolicyUnity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Policy consent, campaigns and the NFC coupon reader. */
@RunWith(RobolectricTestRunner.class)
public class PolicyCampaignNfcTest {
    private SdkTestSupport sdk;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Start, initialize and login run in this order for every test, so each test begins with a
        // session and a clean server.
        sdk = new SdkTestSupport().start().initialize();
        sdk.login();
        // Taken after initialization; it hosts the dialog fragments that shown() looks up and is
        // the activity the NFC reader is started from.
        activity = UnityPlayer.currentActivity;
        // policy_info is passed as a JSON string, not a nested object; the gdpr url set here is
        // the page the consent test expects "see details" to load.
        NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject()
                .put("policy_info", new JSONObject().put("gdpr", new JSONObject().put("enable", true).put("url", sdk.api + "/gdpr")).toString())));
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so tests don't share it.
        sdk.stop();
    }

    /** The view with that id in the window of the dialog fragment shown under that tag. */
    private View shown(String tag, String id) throws Exception {
        DialogFragment shown = null;
        // Fragments are added by posted work, so the main looper is idled on each turn; the wait
        // ends after about 5 s in 10 ms steps.
        for (long end = System.currentTimeMillis() + 5000; shown == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        }
        // If the fragment never appeared, shown is still null and this line throws, which fails
        // the test; the view id is looked up by its resource name.
        return shown.getDialog().getWindow().getDecorView().findViewById(ResourceUtils.getIdResId(activity, id));
    }

    private static int error(JSONObject reply) throws Exception {
        // Error replies nest the code as error.error; the domain sits beside it as error.domain.
        return reply.getJSONObject("error").getInt("error");
    }

    @Test
    public void consentIsRequiredWhereTheCountryIsTaggedGdpr() throws Exception {
        // Whether consent is required follows the server's country: DE requires it, NO doesn't,
        // and the type is matched whether written GDPR or gdpr; ccpa is rejected as an invalid
        // parameter.
        sdk.server.country = "DE";
        assertEquals(true, sdk.call(NcPolicyUnity.class, "checkRequired", "type", "GDPR").getJSONObject("data").get("required"));
        sdk.server.country = "NO";
        assertEquals(false, sdk.call(NcPolicyUnity.class, "checkRequired", "type", "gdpr").getJSONObject("data").get("required"));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(sdk.call(NcPolicyUnity.class, "checkRequired", "type", "ccpa")));
    }

    @Test
    public void consentScreenStoresTheAnswerAndShowsOnlyWhenUnknownOrForced() throws Exception {
        // Resetting the stored answer to UNKNOWN makes the screen appear even though forced is
        // false.
        NcPreference.putGdprConsentMode(NcPolicyConsentValue.UNKNOWN.getStatus());
        // Asynchronous call: reply "1" is only produced once a consent button is clicked.
        NcPolicyUnity.showConsent("o", "m", "1", params("type", "gdpr", "forced", false));
        shown("PolicyManager", "tv_policy_consent_see_details").performClick();
        // The query string is cut off because only the page address is compared.
        assertEquals(sdk.api + "/gdpr", shadowOf((WebView) shown("NcWebViewFragment", "webview")).getLastLoadedUrl().split("\\?")[0]);
        shown("PolicyManager", "btn_consent").performClick();
        // Consenting answers status 1 and stores it, as getConsentStatus then reads back.
        assertEquals(1, reply("1").getJSONObject("data").getInt("status"));
        assertEquals(1, sdk.call(NcPolicyUnity.class, "getConsentStatus", "type", "gdpr").getJSONObject("data").getInt("status"));

        // stored: answered without the screen; forced: shown again
        assertEquals(1, sdk.call(NcPolicyUnity.class, "showConsent", "type", "gdpr", "forced", false).getJSONObject("data").getInt("status"));
        // forced true shows the screen again despite the stored answer, and declining overwrites
        // the stored 1 with 0.
        NcPolicyUnity.showConsent("o", "m", "2", params("type", "gdpr", "forced", true));
        shown("PolicyManager", "btn_not_consent").performClick();
        assertEquals(0, reply("2").getJSONObject("data").getInt("status"));
        assertEquals(0, sdk.call(NcPolicyUnity.class, "getConsentStatus", "type", "gdpr").getJSONObject("data").getInt("status"));
    }

    @Test
    public void consentScreenGoneWithoutAnswerCancelsAndReleasesTheLock() throws Exception {
        NcPolicyUnity.showConsent("o", "m", "1", params("type", "gdpr", "forced", true));
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the fragment directly takes the screen away without an answer, which must reply
        // USER_CANCELED.
        activity.getFragmentManager().beginTransaction().remove(activity.getFragmentManager().findFragmentByTag("PolicyManager")).commitNow();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(reply("1")));
        // A second forced request has to reach the screen again; if the first one still held the
        // showing lock, shown() would time out here.
        NcPolicyUnity.showConsent("o", "m", "2", params("type", "gdpr", "forced", true));
        shown("PolicyManager", "btn_consent").performClick();
        assertEquals(1, reply("2").getJSONObject("data").getInt("status"));
    }

    @Test
    public void webCampaignShowsItsPageSendsItsCustomValuesAndIsShownOnceWhenTrial() throws Exception {
        // The reply echoes the requested placements in order.
        JSONObject prefetched = sdk.call(NcCampaignUnity.class, "prefetchCampaigns", "placements", new JSONArray().put("lobby").put("shop"));
        assertEquals("[\"lobby\",\"shop\"]", prefetched.getJSONObject("data").getJSONArray("placements").toString());
        // Both listeners are set so the test can check that the custom value reaches only the
        // campaign listener.
        NcCampaignUnity.setOnCampaignEventListener("o", "onCampaign", params());
        NcPlatformSdkUnity.setOnWebViewEventListener("o", "onWebView", params());
        NcCampaignUnity.showCampaigns("o", "m", "1", params("placement", "lobby"));
        WebView page = (WebView) shown("NcWebViewFragment", "webview");
        assertEquals(sdk.api + "/campaign/welcome", shadowOf(page).getLastLoadedUrl().split("\\?")[0]);
        // Counts the messages sent so far, so only those caused by the intercepted URL are
        // checked.
        int before = UnityPlayer.MESSAGES.size();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("ncmop://custom_value?values=coupon"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
        // the campaign listener's alone
        assertEquals(before + 1, UnityPlayer.MESSAGES.size());
        // Each message is an array whose index 1 is the listener's method name and index 2 the
        // JSON payload.
        String[] last = UnityPlayer.MESSAGES.get(before);
        assertEquals("onCampaign", last[1]);
        assertEquals("coupon", new JSONObject(last[2]).getString("values"));
        // Closing the campaign completes reply "1" with the key of the campaign that was shown.
        NcCampaign.closeCampaign();
        assertEquals("welcome", reply("1").getJSONObject("data").getString("campaign_key"));

        // the trial campaign was shown: the next one of the placement comes; a native one is answered as data
        NcCampaignUnity.showCampaigns("o", "m", "2", params("placement", "lobby"));
        shown("NcWebViewFragment", "webview");
        NcCampaign.closeCampaign();
        assertEquals("event", reply("2").getJSONObject("data").getString("campaign_key"));
        // The shop placement holds a native campaign, which is answered synchronously with its
        // data, such as its title.
        assertEquals("Weekend sale", sdk.call(NcCampaignUnity.class, "showCampaigns", "placement", "shop").getJSONObject("data").getString("title"));
    }

    @Test
    public void campaignErrorsCarryTheShowCampaignsDomain() throws Exception {
        // An unknown placement passes the server's not-found code through, tagged with the
        // ShowCampaigns domain.
        JSONObject reply = sdk.call(NcCampaignUnity.class, "showCampaigns", "placement", "none");
        assertEquals(apiserver.PlatformApiServer.ERROR_NOT_FOUND, error(reply));
        assertEquals(NcDomain.NcCampaign_ShowCampaigns.getCode(), reply.getJSONObject("error").getInt("domain"));
        // Unparseable parameters still produce a reply under id "bad" in the same domain once the
        // main looper runs.
        NcCampaignUnity.showCampaigns("o", "m", "bad", "{");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NcDomain.NcCampaign_ShowCampaigns.getCode(), reply("bad").getJSONObject("error").getInt("domain"));
    }

    /**
     * Collects the callback's arguments in order: success flag first, then the text or the error
     * code.
     */
    private final List<Object> nfcAnswer = new ArrayList<>();

    /** Starts the reader as its own code does, with the callback registered; the host activity. */
    private ActivityController<NcSingleTopActivity> reader(boolean nfcOn) {
        // NFC is declared as present; nfcOn only switches the adapter on or off, which is how the
        // not-available case is produced.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(nfcOn);
        // The callback appends whatever it receives to nfcAnswer and returns null.
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.COUPON_SHOW_NFC_READER_FOR_CONSUMPTION, data -> {
            nfcAnswer.addAll(Arrays.asList(data));
            return null;
        });
        Bundle args = new Bundle();
        args.putInt(NcNfcReaderFragment.EXTRA_ACTION, NcNfcReaderFragment.ACTION_CONSUME_COUPON);
        // The SDK starts the reader itself; its intent is taken from the shadow activity and used
        // to build and set up the real host activity.
        Utils.startNcSingleTopActivity(activity, NcNfcReaderFragment.class, args);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(NcSingleTopActivity.class, intent).setup();
    }

    private static Intent tag(NdefRecord record) {
        // Wraps one record in one NdefMessage under ACTION_NDEF_DISCOVERED, delivered through
        // newIntent to the running single-top host.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(record)});
    }

    @Test
    public void nfcReaderAnswersTheTagsText() {
        ActivityController<NcSingleTopActivity> host = reader(true);
        // A text record answers true and the text, and the host finishes itself.
        host.newIntent(tag(NdefRecord.createTextRecord("en", "COUPON-1")));
        assertEquals(Arrays.asList(true, "COUPON-1"), nfcAnswer);
        assertEquals(true, host.get().isFinishing());
    }

    @Test
    public void nfcReaderErrors() {
        // Indexes match the cases below: 0 adapter off, 1 malformed record, 2 timeout, 3 back
        // pressed.
        int[] expected = {NcError.Error.COUPON_NFC_READER_NOT_AVAILABLE.getErrorCode(), NcError.Error.COUPON_NFC_READER_UNSUPPORTED_FORMAT.getErrorCode(),
                NcError.Error.COUPON_NFC_READER_MAX_WAITING_TIME_EXCEEDED.getErrorCode(), NcError.Error.USER_CANCELED.getErrorCode()};
        for (int i = 0; i < expected.length; i++) {
            nfcAnswer.clear();
            // Only case 0 runs with the adapter off; it fails during setup without any further
            // input.
            ActivityController<NcSingleTopActivity> host = reader(i > 0);
            if (i == 1) {
                // A text record whose payload isn't valid text-record data, which the reader
                // reports as an unsupported format.
                host.newIntent(tag(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[]{9, 'e', 'n'})));
            } else if (i == 2) {
                // Advances the main looper by the reader's default maximum waiting time, in
                // seconds, so its timeout fires.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(NcNfcReaderFragment.DEFAULT_MAX_WAITING_TIME));
            } else if (i == 3) {
                host.get().onBackPressed();
            }
            // Each failure answers false followed by its code; the message names the case that
            // failed.
            assertEquals("case " + i, Arrays.asList(false, expected[i]), nfcAnswer);
            // Each host is destroyed before the next case registers a new callback.
            host.destroy();
        }
        // After all four cases no callback remains registered under the coupon id.
        assertNull(InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.COUPON_SHOW_NFC_READER_FOR_CONSUMPTION));
    }
}
