/*
 * Each entry point copies the caller's MetaData with its own API info, wraps the callback for API
 * logging, runs the validators and only then delegates to AdsManager. Initialize, showAd and
 * showConsent also check their domain's busy status first and pass AdsManager a callback wrapped
 * for that same domain. checkLoaded, clear, openAdInspector and checkConsentRequired give
 * AdsManager no MetaData.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Arrays;
import java.util.Map;

/**
 * Ads facade. Ads, the consent form and the ad inspector come from the ad network (AdsManager).
 */
public class NcAds {
    private static final String TAG = NcAds.class.getSimpleName();

    private NcAds() {
    }

    public static void initialize(Activity activity, NcCallback callback, MetaData metaData) {
        // Copying keeps the caller's MetaData unchanged while carrying over its transaction id and
        // sequence counter.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcAds_Initialize);
        // Wrapped before validation, so a rejected argument is reported through the logging
        // wrapper too.
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }
        NcDomain domain = NcDomain.NcAds_Initialize;
        // When busy, nothing reaches AdsManager; the same domain value goes to the wrapper below,
        // pairing the check with its release.
        if (Utils.checkApiStatusBusy(domain, callback)) return;
        AdsManager.get().initialize(activity, Utils.wrapForReleaseApiStatusBusy(domain, callback), metaData);
    }

    public static void load(Activity activity, String[] placements, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "load", NcDomain.NcAds_Load);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("activity", activity));
        // The array is turned into a list for the validator; a null array stays null and is
        // checked as such, and an empty array counts as empty.
        validate.addValidator(new NotEmptyValidator("placements", placements == null ? null : Arrays.asList(placements)));
        if (!validate.isValid()) {
            return;
        }
        AdsManager.get().load(placements, callback, metaData);
    }

    public static void checkLoaded(String placement, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "checkLoaded", NcDomain.NcAds_CheckLoaded);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("placement", placement));
        if (!validate.isValid()) {
            return;
        }
        // Only the placement and the callback are passed on; this call's MetaData stays here.
        AdsManager.get().checkLoaded(placement, callback);
    }

    public static void showAd(Activity activity, String placement, Map<String, Object> extraData, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showAd", NcDomain.NcAds_ShowAd);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // extraData is only recorded for the log; it is not validated and may be null.
        validate.setLog("extraData=%s", extraData);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("placement", placement));
        if (!validate.isValid()) {
            return;
        }
        NcDomain domain = NcDomain.NcAds_ShowAd;
        if (Utils.checkApiStatusBusy(domain, callback)) return;
        AdsManager.get().showAd(activity, placement, extraData, Utils.wrapForReleaseApiStatusBusy(domain, callback), metaData);
    }

    public static void clear(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "clear", NcDomain.NcAds_Clear);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // No validators are added, so only checks Validate makes on its own can stop the call.
        if (!validate.isValid()) {
            return;
        }
        AdsManager.get().clear(callback);
    }

    public static void openAdInspector(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "openAdInspector", NcDomain.NcAds_OpenAdInspector);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }
        AdsManager.get().openAdInspector(activity, callback);
    }

    public static void showConsent(Activity activity, boolean isForced, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showConsent", NcDomain.NcAds_ShowConsent);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("isForced=%s", isForced);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }
        NcDomain domain = NcDomain.NcAds_ShowConsent;
        if (Utils.checkApiStatusBusy(domain, callback)) return;
        // isForced is passed through unchanged together with the wrapped callback.
        AdsManager.get().showConsent(activity, isForced, Utils.wrapForReleaseApiStatusBusy(domain, callback), metaData);
    }

    public static void checkConsentRequired(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "checkConsentRequired", NcDomain.NcAds_CheckConsentRequired);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }
        // The activity is only validated, not passed on to AdsManager.
        AdsManager.get().checkConsentRequired(callback);
    }
}
