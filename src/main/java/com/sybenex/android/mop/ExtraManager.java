/*
 * Runs several session-based server requests behind one singleton: the geolocation lookup, the
 * device-factor upload that refreshes deviceToken and the stored device tag, the review prompt,
 * and delivery of a reward handed over by a module callback. The session entry points read the
 * stored session first; when it is empty they hand the callback to logoutInternalWithCallback and
 * send nothing. Server answers arrive through BaseHttpRequest.Listener. Most error paths go
 * through the inherited getListener(callback, metaData).onError, so error results are built in one
 * place.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.ExtraRequest;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.view.RatingView;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Geolocation, device factor (which yields the device token sent at login), the good review
 * prompt and the YouTube reward.
 */
public class ExtraManager extends BaseManager {
    private static final String TAG = ExtraManager.class.getSimpleName();

    /**
     * The single key that status() writes, so results look like {"status":"postponed"}.
     */
    private static final String KEY_STATUS = "status";

    private static volatile ExtraManager instance;

    /**
     * Device token from the last device factor answer; null until one arrives.
     */
    private volatile String deviceToken;

    private ExtraManager() {
    }

    public static ExtraManager get() {
        if (instance == null) {
            synchronized (ExtraManager.class) {
                if (instance == null) {
                    instance = new ExtraManager();
                }
            }
        }
        return instance;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Needs a session; the result data carries "geolocation".
     */
    public void getGeoLocation(NcCallback callback, MetaData metaData) {
        // The session is read at call time, so a logout that happens before this call shows up
        // here as an empty value.
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }
        // The inherited getListener turns the HTTP answer into the result the caller's NcCallback
        // receives.
        ExtraRequest.getGeoLocation(session, getListener(callback, metaData)).execute(metaData);
    }

    /**
     * Before login: the answer goes to the listener as it is. The callback is used only when no
     * request can be made (SDK not initialized), with the error under the given domain.
     */
    public void getGeoLocationWithoutSession(NcDomain domain, BaseHttpRequest.Listener listener, NcCallback callback, MetaData metaData) {
        // The error uses the code of the caller-given domain, not metaData.getApiDomain() as the
        // other methods do.
        if (!NcPlatformSdk.isInitialized()) {
            callback.onCompleted(NcResultBuilder.buildError(domain.getCode(), NcError.Error.NOT_INITIALIZED));
            return;
        }
        // A null session is passed, so the request goes out without a login.
        ExtraRequest.getGeoLocation(null, listener).execute(metaData);
    }

    /**
     * Collects the device factor, sends it and keeps the device token and tag it answers with.
     * With enable_device_factor off nothing is sent and NOT_SUPPORTED_FEATURE is answered.
     */
    void sendDeviceFactor(final NcCallback callback, final MetaData metaData) {
        // The feature flag is checked before the advertising-id lookup, so when it is off nothing
        // is read or sent.
        if (!NcEnvironment.get().getEnableDeviceFactor()) {
            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NOT_SUPPORTED_FEATURE, "device factor is disabled."));
            return;
        }

        // The advertising id is one of the factor elements, and it is read off the main thread.
        NcUtil.getAdvertisingIdInternal(NcPlatformSdk.getApplicationContext(), new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                // With no data from the lookup, the adid element is sent as "" rather than left
                // out; optString also gives "" when the key is missing.
                String adid = result.getData() != null ? result.getData().optString("adid") : "";
                ExtraRequest.sendDeviceFactor(buildDeviceFactor(adid), new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        NcJSONObject data = response.getData();
                        if (data != null) {
                            String tag = data.optString(Constants.DeviceFactor.KEY_DEVICE_TAG);
                            // An empty tag or token in the answer keeps the value stored before,
                            // so a partial answer does not clear either one here.
                            if (!TextUtils.isEmpty(tag)) {
                                NcPreference.putDeviceTag(tag);
                            }
                            String token = data.optString(Constants.DeviceFactor.KEY_DEVICE_TOKEN);
                            if (!TextUtils.isEmpty(token)) {
                                deviceToken = token;
                            }
                        }
                        // Success is reported even when data is null or holds neither value; the
                        // caller gets the raw data.
                        callback.onCompleted(NcResultBuilder.buildSuccess(data));
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                    }
                }).execute(metaData);
            }
        });
    }

    private NcJSONObject buildDeviceFactor(String adid) {
        // The screen element is "width,height,dpi" in pixels; for example, a 1080x2400 screen at
        // 420 dpi gives "1080,2400,420".
        DisplayMetrics metrics = NcPlatformSdk.getApplicationContext().getResources().getDisplayMetrics();

        NcJSONObject elements = new NcJSONObject();
        // Keys are the numeric element ids written as strings, so the fingerprint object maps id
        // text to value. The device tag is sent both here and at the top level of params.
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_REQUIRED_ID_DEVICE_TAG), NcPreference.getDeviceTag());
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_REQUIRED_ID_USER_AGENT_STRING), System.getProperty("http.agent"));
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_REQUIRED_ID_SCREEN_INFORMATION),
                metrics.widthPixels + "," + metrics.heightPixels + "," + metrics.densityDpi);
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_REQUIRED_ID_TIMEZONE), Utils.getTimeZoneOffset());
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_REQUIRED_ID_PLATFORM), Constants.DeviceFactor.PLATFORM_ANDROID_ID);
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_REQUIRED_ID_SYSTEM_LANGUAGE), Locale.getDefault().toString());
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_REQUIRED_ID_OS_NAME), "Android " + Build.VERSION.RELEASE);
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_REQUIRED_ID_UNIQUE_ID), NcUtil.getUniqueIdInternal());
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_REQUIRED_ID_DEVICE_MODEL), Build.MODEL);
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_REQUIRED_ID_APP_ID), NcPlatformSdk.getAppIdInternal());
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_REQUIRED_ID_GOOGLE_ADID), adid);
        elements.put(String.valueOf(Constants.DeviceFactor.ELEMENT_ID_DEVICE_MANUFACTURER), Build.MANUFACTURER);

        // The request body holds the device tag, the platform id and, under the fingerprinting
        // key, the element map built above.
        NcJSONObject params = new NcJSONObject();
        params.put(Constants.DeviceFactor.KEY_DEVICE_TAG, NcPreference.getDeviceTag());
        params.put("platform", Constants.DeviceFactor.PLATFORM_ANDROID_ID);
        params.put(Constants.DeviceFactor.KEY_DEVICE_FINGERPRINTING, elements);
        return params;
    }

    /**
     * Reads the review status: a user who reviewed already is not asked again ({"status":"reviewed"}).
     * Otherwise asks for stars (RatingView). "Rate" records the review {"rating"} (a field the
     * callers don't fix) and opens the store page (store_app_url; store_web_url without a store app;
     * with neither, the app's store listing): {"status":"reviewed","rating":n}. "Later" keeps the game
     * account as a postponed reviewer: {"status":"postponed"}. Closing the prompt otherwise answers
     * USER_CANCELED.
     */
    void showGoodReviews(final Activity activity, final NcCallback callback, final MetaData metaData) {
        // The session is read once and captured, so the status check and the later review post
        // both go out under the session seen at the start.
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        ExtraRequest.getGoodReviewsStatus(session, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // Only an explicit true "reviewed" skips the prompt; missing data or a false flag
                // falls through to the prompt.
                if (response.getData() != null && response.getData().optBoolean("reviewed")) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(status("reviewed")));
                    return;
                }
                // The prompt is built inside the status listener, so it appears only after the
                // status request has answered.
                showReviewPrompt(activity, session, callback, metaData);
            }

            @Override
            public void onError(HttpResponse response) {
                getListener(callback, metaData).onError(response);
            }
        }).execute(metaData);
    }

    private void showReviewPrompt(final Activity activity, final String session, final NcCallback callback, final MetaData metaData) {
        // A one-element array lets the anonymous button listeners set a flag that the dismiss
        // listener reads. Both buttons set it before AlertDialog dismisses itself after the click,
        // so only a dismissal without a button press (back key, touch outside) reports
        // USER_CANCELED.
        final boolean[] answered = new boolean[]{false};
        // Read once when the prompt opens; a null id skips any change to the postponed-reviewer
        // list.
        final String reviewer = UserManager.getGameAccountId();
        final RatingView ratingView = (RatingView) LayoutInflater.from(activity)
                .inflate(ResourceUtils.getLayoutResId(activity, "ncmop_view_good_reviews"), null);
        // The star images follow the current theme type.
        ratingView.setRatingBitmap(NcStyle.get().getThemeType().getTypeValue());

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(ResourceUtils.getString(activity, "ncmop_good_reviews_message"))
                .setView(ratingView)
                .setPositiveButton(ResourceUtils.getString(activity, "ncmop_good_reviews_rate"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered[0] = true;
                        if (reviewer != null) {
                            // The account leaves the postponed list before the post is sent, so it
                            // is removed even if the post then fails.
                            NcPreference.removeGoodReviewsPostponedReviewers(reviewer);
                        }
                        final NcJSONObject review = new NcJSONObject();
                        // The star count is taken at click time, after the user has set it in the
                        // view.
                        review.put("rating", ratingView.getRatingPoint());
                        ExtraRequest.postGoodReviews(session, review, new BaseHttpRequest.Listener() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                // The store opens only after the server has accepted the review.
                                // The rating in the result is read back from the object that was
                                // sent, so it matches what the server received.
                                openStore(activity);
                                NcJSONObject data = status("reviewed");
                                data.put("rating", review.optInt("rating"));
                                callback.onCompleted(NcResultBuilder.buildSuccess(data));
                            }

                            @Override
                            public void onError(HttpResponse response) {
                                getListener(callback, metaData).onError(response);
                            }
                        }).execute(metaData);
                    }
                })
                .setNegativeButton(ResourceUtils.getString(activity, "ncmop_good_reviews_later"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered[0] = true;
                        if (reviewer != null) {
                            // Postponing records the account locally only; no request is sent for
                            // "Later".
                            NcPreference.putGoodReviewsPostponedReviewers(reviewer);
                        }
                        callback.onCompleted(NcResultBuilder.buildSuccess(status("postponed")));
                    }
                })
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Skipped when a button already answered, so a button press never also produces
                // USER_CANCELED.
                if (!answered[0]) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED));
                }
            }
        });
        dialog.show();
    }

    /**
     * The Google module (permanent callback GOOGLE_DELIVER_YOUTUBE_REWARD, given the activity and an
     * InternalCallback) shows the YouTube reward and answers (true, reward JSONObject) or (false,
     * error code, message). The reward, with the caller's extraData, is delivered on the server, and
     * the module learns the delivery through GOOGLE_DELIVER_YOUTUBE_REWARD_RESULT (true, delivery) or
     * (false, error). Without the module: NOT_SUPPORTED_FEATURE.
     */
    void showYoutubeReward(Activity activity, final Map<String, Object> extraData, final NcCallback callback, final MetaData metaData) {
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }
        // Checked first so that a missing module gives NOT_SUPPORTED_FEATURE instead of a call
        // that has no callback to run.
        if (InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.GOOGLE_DELIVER_YOUTUBE_REWARD) == null) {
            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NOT_SUPPORTED_FEATURE, "The Google module is not available."));
            return;
        }
        // The module answers with an Object array: data[0] is the success flag, followed by either
        // the reward JSONObject or an int error code and a message.
        InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_DELIVER_YOUTUBE_REWARD, activity, (InternalCallback) data -> {
            if (!(boolean) data[0]) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), (int) data[1], (String) data[2]));
                return null;
            }
            // Reward fields are copied over the caller's extraData, so on a shared key the reward
            // wins; for example, extraData {a:1} with reward {a:2,b:3} sends {a:2,b:3}.
            NcJSONObject params = extraData == null ? new NcJSONObject() : new NcJSONObject(extraData);
            JSONObject reward = (JSONObject) data[1];
            for (Iterator<String> keys = reward.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, reward.opt(key));
            }
            ExtraRequest.deliverYoutubeRewards(session, params, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    // The module is told the delivery outcome before the caller's callback runs,
                    // on both success and error.
                    InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_DELIVER_YOUTUBE_REWARD_RESULT, true, response.getData());
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }

                @Override
                public void onError(HttpResponse response) {
                    InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_DELIVER_YOUTUBE_REWARD_RESULT, false, response.getError());
                    getListener(callback, metaData).onError(response);
                }
            }).execute(metaData);
            // The module callback expects a return value; this flow returns null.
            return null;
        });
    }

    private void openStore(Activity activity) {
        String storeUrl = NcEnvironment.get().getStoreAppUrl();
        String webUrl = NcEnvironment.get().getStoreWebUrl();
        // With neither URL configured, the app's own package listing is opened instead.
        if (TextUtils.isEmpty(storeUrl) && TextUtils.isEmpty(webUrl)) {
            Utils.showAppStore(activity, activity.getPackageName());
            return;
        }
        // the store app's page, or the store's web page where no app opens it
        for (String url : new String[]{storeUrl, webUrl}) {
            // A failing startActivity (for example ActivityNotFoundException when nothing handles
            // the URL) is logged and the next URL is tried. If the web URL fails as well, nothing
            // opens and no error reaches the caller.
            try {
                if (!TextUtils.isEmpty(url)) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return;
                }
            } catch (Exception e) {
                LogUtils.w(TAG, "openStore : ", e);
            }
        }
    }

    /**
     * Builds a new object on every call, so callers can add fields such as "rating" without
     * affecting other results.
     */
    private static NcJSONObject status(String status) {
        NcJSONObject json = new NcJSONObject();
        json.put(KEY_STATUS, status);
        return json;
    }
}
