/*
 * Starts the SCV log sink for a game and then connects device-log sending to it. initialize tags
 * the call's MetaData and checks that an activity and a non-empty key were given. It then hands
 * them, with the options, to ScvManager. Only if that reports success does it register a response
 * handler with ApiLogManager, which logs the HTTP status of each device-log send. Any failed step
 * ends the call silently.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Map;

/**
 * SCV facade: activates the SCV log sink (ScvManager) and sends the device log.
 */
public class NcScv {
    private static final String TAG = NcScv.class.getSimpleName();

    private NcScv() {
    }

    /**
     * Works before NcPlatformSdk.initialize, so that the SDK's own start is traced too.
     */
    public static void initialize(Activity activity, String apiKey, Map<String, Object> options, MetaData metaData) {
        // The tagged MetaData replaces the parameter, so validation and ApiLogManager both carry
        // the same API info.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcScv_Initialize);

        Validate validate = new Validate(metaData, false);
        validate.setLog("options=%s", options);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("apiKey", apiKey));
        if (!validate.isValid()) {
            return;
        }

        // A false result stops here, so ApiLogManager is never set up without an active sink.
        if (!ScvManager.get().initialize(activity, apiKey, options)) {
            return;
        }

        ApiLogManager.get().init(new ScvHttp.ResponseHandler() {
            @Override
            public void onResponse(int statusCode, String body) {
                LogUtils.d(TAG, "device log sent[status=%d]", statusCode);
            }
        }, metaData);
    }
}
