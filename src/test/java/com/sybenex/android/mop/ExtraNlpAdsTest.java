/*
 * Exercises the SDK's extra, NLP, ads and reward entry points through their Unity-facing static
 * methods, checking both the JSON replies and what the local test server (sdk.server) recorded.
 * Every test starts from a harness that is started, initialized and logged in, with a game account
 * id stored in preferences, and tearDown stops it. Calls that show UI take an object, method and
 * request id, and their answer is read afterwards with reply(id); direct calls go through sdk.call
 * and return the reply. Dialog flows wait for the showing dialog with shown() and click its
 * buttons, while touch and draw feed input to the rating view and redraw it.
 */
package com.sybenex.android.mop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.view.RatingView;
import com.sybenex.android.mop.unity.NcAdsUnity;
import com.sybenex.android.mop.unity.NcExtraUnity;
import com.sybenex.android.mop.unity.NcGoogleRewardUnity;
import com.sybenex.android.mop.unity.NcNlpUnity;
import com.sybenex.android.mop.unity.NcPlatformSdkUnity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** NcExtra's, NcNlp's, NcAds' and NcGoogleReward's jobs, called as Unity calls them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ExtraNlpAdsTest {
    /**
     * Rebuilt for every test in setUp, so no server or SDK state carries over between tests.
     */
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        // start() must come before initialize(); both return the harness, which lets the calls
        // chain.
        sdk = new SdkTestSupport().start().initialize();
        sdk.login();
        // The good-reviews postponement list is keyed by this game account id, which is what the
        // first test checks for.
        NcPreference.putGameAccountId("account-1");
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Reads the int at error.error; a success reply has no error object, so getJSONObject throws
     * and the test fails there.
     */
    private static int error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getInt("error");
    }

    /** The dialog the call shows (bounded wait). */
    private static AlertDialog shown() throws Exception {
        // At most 500 rounds with a 10 ms sleep each, about five seconds; every round drains the
        // main looper so a posted show() gets to run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The isShowing check skips a dialog that an earlier step already dismissed but that
            // is still the latest one.
            if (dialog != null && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below never runs; it is there only to satisfy the compiler.
        fail("no dialog shown");
        return null;
    }

    /** Later keeps the reviewer postponed, under the showing lock; five stars then post the review and open store_app_url. */
    @Test
    public void goodReviewsPostponeThenRate() throws Exception {
        // api_url points at the local server; store_app_url is what the started activity must
        // carry after a five-star rating.
        NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject().put("api_url", sdk.api).put("store_app_url", "market://details?id=g")));
        NcExtraUnity.showGoodReviews("o", "m", "1", params());
        shown();
        // While the first dialog is still up, a second call is refused with UNKNOWN rather than
        // opening another dialog.
        assertEquals(NcError.Error.UNKNOWN.getErrorCode(), error(sdk.call(NcExtraUnity.class, "showGoodReviews")));
        // The negative button is "Later": it answers request 1 with status postponed and adds the
        // account to the postponed list.
        shown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("postponed", reply("1").getJSONObject("data").getString("status"));
        assertTrue(NcPreference.getGoodReviewsPostponedReviewerList().contains("account-1"));

        // Being postponed does not block a new request; the dialog shows again for request 2.
        NcExtraUnity.showGoodReviews("o", "m", "2", params());
        AlertDialog dialog = shown();
        // The view id is looked up by name at runtime in the application's package.
        View stars = dialog.findViewById(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("rating_view_good_reviews", "id", RuntimeEnvironment.getApplication().getPackageName()));
        // In this left-to-right layout, the last pixel of the view lies in the fifth slot, so the
        // rating becomes 5.
        touch(stars, stars.getWidth() - 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(5, reply("2").getJSONObject("data").getInt("rating"));
        // The server keeps the review under the logged-in user id, not under the game account id.
        assertEquals(5, sdk.server.goodReviews.get("user-1").getInt("rating"));
        assertFalse(NcPreference.getGoodReviewsPostponedReviewerList().contains("account-1"));
        assertEquals("market://details?id=g", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Once reviewed, the call answers at once with status reviewed and no dialog.
        assertEquals("reviewed", sdk.call(NcExtraUnity.class, "showGoodReviews").getJSONObject("data").getString("status"));
    }

    /**
     * On a wide screen, right to left, the stars start at three, light up to the touched slot from
     * the right, keep a rating of one over a configuration change, and keep their height when
     * measured unbounded.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void goodReviewsStarsFollowTheTouchRightToLeft() throws Exception {
        // An Arabic locale flips the layout to right to left; the finally block puts en-US back so
        // later code sees the default language.
        NcPlatformSdkUnity.setLanguageCode(params("languageCode", "ar-AE"));
        try {
            NcExtraUnity.showGoodReviews("o", "m", "1", params());
            AlertDialog dialog = shown();
            RatingView stars = dialog.findViewById(RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier("rating_view_good_reviews", "id", RuntimeEnvironment.getApplication().getPackageName()));
            // a 32 px star with 10 px padding on both sides, the five slots centered
            int slot = 52;
            // Left edge of the first slot, for example a 300 px wide view gives (300 - 260) / 2 =
            // 20.
            int start = (stars.getWidth() - 5 * slot) / 2;
            // Drawn once before reading, so the starting rating of 3 is checked on a rendered
            // view.
            draw(stars);
            assertEquals(3, stars.getRatingPoint());
            // The fourth slot from the left is the second from the right, so in right to left the
            // rating is 2; with start 20 the touch is at x = 20 + 156 + 26 = 202.
            touch(stars, start + 3 * slot + slot / 2);
            assertEquals(2, stars.getRatingPoint());
            // The fifth slot from the left is the rightmost one, which in right to left is the
            // first star, giving 1.
            touch(stars, start + 4 * slot + slot / 2);
            // A configuration change and a fresh layout must not reset the touched rating back to
            // 3.
            stars.dispatchConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            stars.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            draw(stars);
            assertEquals(1, stars.getRatingPoint());
            int height = stars.getHeight();
            // Measured with no bounds, the view must still report the height it had after layout.
            stars.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertEquals(height, stars.getMeasuredHeight());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(1, reply("1").getJSONObject("data").getInt("rating"));
        } finally {
            NcPlatformSdkUnity.setLanguageCode(params("languageCode", "en-US"));
        }
    }

    /**
     * Sends only an ACTION_DOWN at y = 1, with no matching UP, then redraws so assertions see the
     * view after a draw.
     */
    private static void touch(View stars, float x) {
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        draw(stars);
    }

    private static void draw(View stars) {
        // The bitmap matches the view's size; createBitmap rejects a zero width or height, so the
        // view must already be laid out.
        stars.draw(new Canvas(Bitmap.createBitmap(stars.getWidth(), stars.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Without a store app to open store_app_url, "rate now" opens store_web_url. */
    @Test
    public void goodReviewsFallBackToTheStoresWebPage() throws Exception {
        NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject().put("api_url", sdk.api)
                .put("store_app_url", "market://details?id=g").put("store_web_url", "https://store.example.com/g")));
        // With checkActivities on, starting an intent that no activity resolves fails, so the
        // store app URL cannot be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL gets a resolving activity, which forces the fallback path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example.com/g")), browser);
        NcExtraUnity.showGoodReviews("o", "m", "1", params());
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The review still counts as done when the page opened is the web fallback.
        assertEquals("reviewed", reply("1").getJSONObject("data").getString("status"));
        assertEquals("https://store.example.com/g", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void geoLocation() throws Exception {
        // The server answers the geolocation request with whatever country is set here.
        sdk.server.country = "JP";
        assertEquals("JP", sdk.call(NcExtraUnity.class, "getGeoLocation").getJSONObject("data").getString("geolocation"));
    }

    /** The device token answered is the one login sends; with enable_device_factor off nothing is sent. */
    @Test
    public void deviceFactorKeepsTheDeviceToken() throws Exception {
        // Login already sent a device token; sendDeviceFactor answers with that token, the one
        // ExtraManager keeps.
        String token = sdk.call(NcExtraUnity.class, "sendDeviceFactor").getJSONObject("data").getString("device_token");
        assertEquals(token, ExtraManager.get().getDeviceToken());
        // The server stores the fingerprint under the token; entry "8" must hold the platform
        // value checked here.
        assertEquals("AOS", sdk.server.deviceFactors.get(token).getJSONObject("device_fingerprint").getString("8"));
        // Turning the flag off turns the call into NOT_SUPPORTED_FEATURE; the finally block turns
        // it back on so the environment stays as setUp left it.
        NcEnvironment.get().setEnableDeviceFactor(false);
        try {
            assertEquals(NcError.Error.NOT_SUPPORTED_FEATURE.getErrorCode(), error(sdk.call(NcExtraUnity.class, "sendDeviceFactor")));
        } finally {
            NcEnvironment.get().setEnableDeviceFactor(true);
        }
    }

    @Test
    public void nlpRelaysTheServersAnswers() throws Exception {
        // Each reply field comes straight from the server; for example, the server answers "hi"
        // with target en as "[en] hi", and the SDK hands that on unchanged.
        assertEquals("ok", sdk.call(NcNlpUnity.class, "checkHealth", "region", "kr").getJSONObject("data").getString("status"));
        assertEquals("[en] hi", sdk.call(NcNlpUnity.class, "translateText", "requestId", "r", "targetLang", "en", "sourceContent", "hi")
                .getJSONObject("data").getString("translated_content"));
        JSONObject names = sdk.call(NcNlpUnity.class, "transliterateCharacterName", "characterNames", new JSONArray().put("a"),
                "targetLang", "en", "extraData", new JSONObject().put("game_code", "g")).getJSONObject("data");
        assertEquals("[en] a", names.getJSONArray("character_names").getJSONObject(0).getString("transliterated_name"));
    }

    /**
     * A placement is loaded once its ad unit is; a shown ad is tried, then completed when watched or
     * failed when closed early, and is no longer loaded; clear unloads all. No placements: INVALID_PARAMETER.
     */
    @Test
    public void adsLoadShowAndClear() throws Exception {
        // An empty placement list is rejected with INVALID_PARAMETER, and this happens before the
        // ads module is even initialized.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(sdk.call(NcAdsUnity.class, "load")));
        sdk.call(NcAdsUnity.class, "initialize");
        JSONObject loaded = sdk.call(NcAdsUnity.class, "load", "placements", new JSONArray().put("reward_1").put("interstitial_1").put("x"))
                .getJSONObject("data").getJSONObject("placements");
        // The unknown placement "x" is reported as not loaded instead of failing the whole load.
        assertFalse(loaded.getBoolean("x"));
        assertTrue(sdk.call(NcAdsUnity.class, "checkLoaded", "placement", "reward_1").getJSONObject("data").getBoolean("is_loaded"));

        // extraData goes with the ad try and comes back in the reply, so stage 3 is checked in the
        // answer.
        NcAdsUnity.showAd("o", "m", "1", params("placement", "reward_1", "extraData", new JSONObject().put("stage", 3)));
        // The positive button stands for watching to the end, which marks the server's ad try as
        // completed.
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject ad = reply("1").getJSONObject("data");
        assertEquals("completed", sdk.server.adTries.get(ad.getString("ad_try_id")).getString("state"));
        assertEquals(3, ad.getJSONObject("extra_data").getInt("stage"));
        assertFalse(sdk.call(NcAdsUnity.class, "checkLoaded", "placement", "reward_1").getJSONObject("data").getBoolean("is_loaded"));
        // The watched ad was used up, so showing it again without a reload gives NO_DATA.
        assertEquals(NcError.Error.NO_DATA.getErrorCode(), error(sdk.call(NcAdsUnity.class, "showAd", "placement", "reward_1")));

        NcAdsUnity.showAd("o", "m", "2", params("placement", "interstitial_1"));
        // Cancelling the dialog stands for closing early, so request 2 answers USER_CANCELED.
        shown().cancel();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(reply("2")));
        // Exactly one try is failed: the first ad's try stays completed and only the cancelled one
        // fails.
        assertEquals(1, sdk.server.adTries.values().stream().filter(t -> "failed".equals(t.optString("state"))).count());

        // Reloaded first, so the false result below shows that clear unloaded it.
        sdk.call(NcAdsUnity.class, "load", "placements", new JSONArray().put("reward_1"));
        sdk.call(NcAdsUnity.class, "clear");
        assertFalse(sdk.call(NcAdsUnity.class, "checkLoaded", "placement", "reward_1").getJSONObject("data").getBoolean("is_loaded"));
    }

    /** The consent form shows while consent is required or when forced; once answered it is not required. */
    @Test
    public void adsConsent() throws Exception {
        // forced shows the form even when consent would not be required.
        NcAdsUnity.showConsent("o", "m", "1", params("forced", true));
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("agreed", reply("1").getJSONObject("data").getString("consent_status"));
        assertFalse(sdk.call(NcAdsUnity.class, "checkConsentRequired").getJSONObject("data").getBoolean("consent_required"));
        // After an answer, a call that is not forced returns the stored status at once without a
        // dialog.
        assertEquals("agreed", sdk.call(NcAdsUnity.class, "showConsent", "forced", false).getJSONObject("data").getString("consent_status"));
    }

    /** The Google module's reward is delivered on the server with the extraData; without the module: NOT_SUPPORTED_FEATURE. */
    @Test
    public void youtubeRewardThroughTheGoogleModule() throws Exception {
        // Registering the sign-in modules installs the callback that delivers the reward, which
        // showYoutubeReward relies on.
        SignInModules.register();
        JSONObject reward = sdk.call(NcGoogleRewardUnity.class, "showYoutubeReward", "extraData", new JSONObject().put("campaign", "c"))
                .getJSONObject("data");
        assertEquals("c", sdk.server.youtubeRewards.get(reward.getString("youtube_reward_token")).getString("campaign"));
        // Removing that one callback is enough for the call to report NOT_SUPPORTED_FEATURE.
        InternalCallbackHelper.unregisterCallback(InternalCallbackHelper.CallbackId.GOOGLE_DELIVER_YOUTUBE_REWARD);
        assertEquals(NcError.Error.NOT_SUPPORTED_FEATURE.getErrorCode(), error(sdk.call(NcGoogleRewardUnity.class, "showYoutubeReward")));
    }
}
