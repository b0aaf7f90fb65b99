/*
 * Starts the YouTube reward flow. After logging setup and a non-null activity check, it marks its
 * domain busy so overlapping calls are refused. It then hands the activity and extra data to
 * ExtraManager, with a callback that clears the busy mark on completion.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Map;

/**
 * YouTube reward facade: the reward comes from the Google module and is delivered on the server
 * (ExtraManager.showYoutubeReward).
 */
public class NcGoogleReward {
    private static final String TAG = NcGoogleReward.class.getSimpleName();

    private NcGoogleReward() {
    }

    public static void showYoutubeReward(Activity activity, Map<String, Object> extraData, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showYoutubeReward", NcDomain.NcGoogleReward_ShowYoutubeReward);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // extraData is only logged, not validated; a null map is passed on as is.
        validate.setLog("extraData=%s", extraData);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        NcDomain domain = NcDomain.NcGoogleReward_ShowYoutubeReward;
        // A call made while the domain is busy stops here and never reaches ExtraManager.
        if (Utils.checkApiStatusBusy(domain, callback)) return;
        ExtraManager.get().showYoutubeReward(activity, extraData, Utils.wrapForReleaseApiStatusBusy(domain, callback), metaData);
    }
}
