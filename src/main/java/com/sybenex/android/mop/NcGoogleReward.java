package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

/**
 * YouTube reward facade. The reward UI belongs to an outside service that this SDK does not carry,
 * so the call answers as a device without that service does.
 */
public class NcGoogleReward {
    private static final String TAG = NcGoogleReward.class.getSimpleName();

    private NcGoogleReward() {
    }

    public static void showYoutubeReward(Activity activity, Map<String, Object> extraData, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showYoutubeReward", NcDomain.NcGoogleReward_ShowYoutubeReward);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("extraData=%s", extraData);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NOT_SUPPORTED_FEATURE,
                "YouTube reward service is not available on this device."));
    }
}
