/*
 * Static entry points for three extra features, all following the same sequence. Each tags the
 * MetaData with its API name and domain, wraps the callback for API logging, validates, then hands
 * off to ExtraManager. Only showGoodReviews requires a non-null activity and refuses a second call
 * while its domain is busy.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * Extra features facade: good review prompt, geolocation and device factor.
 */
public class NcExtra {
    private static final String TAG = NcExtra.class.getSimpleName();

    private NcExtra() {
    }

    public static void showGoodReviews(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showGoodReviews", NcDomain.NcExtra_ShowGoodReviews);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        NcDomain domain = NcDomain.NcExtra_ShowGoodReviews;
        // Returns early while the domain is busy. The callback handed to ExtraManager is wrapped
        // to release the busy mark when it completes.
        if (Utils.checkApiStatusBusy(domain, callback)) return;
        ExtraManager.get().showGoodReviews(activity, Utils.wrapForReleaseApiStatusBusy(domain, callback), metaData);
    }

    public static void getGeoLocation(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getGeoLocation", NcDomain.NcExtra_GetGeoLocation);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // No validators are added, so only Validate's own checks run before the call.
        if (!validate.isValid()) {
            return;
        }
        ExtraManager.get().getGeoLocation(callback, metaData);
    }

    public static void sendDeviceFactor(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendDeviceFactor", NcDomain.NcExtra_SendDeviceFactor);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        if (!validate.isValid()) {
            return;
        }
        ExtraManager.get().sendDeviceFactor(callback, metaData);
    }
}
