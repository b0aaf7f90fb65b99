/*
 * Two synchronous entry points read and write the configuration server URL in NcEnvironment and
 * close their API log entry through ApiLogManager themselves. The other four copy MetaData, wrap
 * the callback for logging, validate and delegate to ConfigurationManager. showMaintenanceInfo
 * also checks and wraps its domain's busy status, because it shows UI on the given activity.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.List;

/**
 * App configuration facade: the configuration server URL, app configuration and maintenance
 * info.
 */
public class NcConfiguration {
    private static final String TAG = NcConfiguration.class.getSimpleName();

    private NcConfiguration() {
    }

    /**
     * Usable before NcPlatformSdk.initialize, like the environment settings it belongs to.
     */
    public static String getConfigurationServerUrl(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getConfigurationServerUrl", NcDomain.NcConfiguration_GetConfigurationServerUrl);
        // No callback exists here, so the Validate built without one decides alone whether to
        // return null.
        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }
        String url = NcEnvironment.get().getConfigurationServerUrl();
        // The URL is logged as the call's result, even when it is null.
        ApiLogManager.get().end(url, metaData);
        return url;
    }

    public static void setConfigurationServerUrl(String configurationServerUrl, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setConfigurationServerUrl", NcDomain.NcConfiguration_SetConfigurationServerUrl);
        Validate validate = new Validate(metaData, false);
        // An empty or null URL is rejected and nothing is stored.
        validate.addValidator(new NotEmptyValidator("configurationServerUrl", configurationServerUrl));
        if (!validate.isValid()) {
            return;
        }
        NcEnvironment.get().setConfigurationServerUrl(configurationServerUrl);
        ApiLogManager.get().end(metaData);
    }

    public static void getConfiguration(String appVersion, List<String> customFieldKeys, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getConfiguration", NcDomain.NcConfiguration_GetConfiguration);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // appVersion and customFieldKeys are only logged; both may be null and are passed through
        // as they are.
        validate.setLog("appVersion=%s, customFieldKeys=%s", appVersion, customFieldKeys);
        if (!validate.isValid()) {
            return;
        }
        ConfigurationManager.get().getConfiguration(appVersion, customFieldKeys, callback, metaData);
    }

    public static void loadConfiguration(String appVersion, String appConfigType, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "loadConfiguration", NcDomain.NcConfiguration_LoadConfiguration);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("appVersion=%s", appVersion);
        // appConfigType is the only required argument; appVersion is passed on unchecked.
        validate.addValidator(new NotEmptyValidator("appConfigType", appConfigType));
        if (!validate.isValid()) {
            return;
        }
        ConfigurationManager.get().loadConfiguration(appVersion, appConfigType, callback, metaData);
    }

    public static void getMaintenanceInfo(String appVersion, String languageCode, String appConfigType, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getMaintenanceInfo", NcDomain.NcConfiguration_GetMaintenanceInfo);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("appVersion=%s, languageCode=%s", appVersion, languageCode);
        // languageCode is not validated, so a null value goes to ConfigurationManager unchanged.
        validate.addValidator(new NotEmptyValidator("appConfigType", appConfigType));
        if (!validate.isValid()) {
            return;
        }
        ConfigurationManager.get().getMaintenanceInfo(appVersion, languageCode, appConfigType, callback, metaData);
    }

    public static void showMaintenanceInfo(Activity activity, String appVersion, String languageCode, String appConfigType,
                                           NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showMaintenanceInfo", NcDomain.NcConfiguration_ShowMaintenanceInfo);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("appVersion=%s, languageCode=%s", appVersion, languageCode);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("appConfigType", appConfigType));
        if (!validate.isValid()) {
            return;
        }

        NcDomain domain = NcDomain.NcConfiguration_ShowMaintenanceInfo;
        // When busy the call stops here; otherwise the callback given on is wrapped for the same
        // domain that was just checked.
        if (Utils.checkApiStatusBusy(domain, callback)) return;
        ConfigurationManager.get().showMaintenanceInfo(activity, appVersion, languageCode, appConfigType,
                Utils.wrapForReleaseApiStatusBusy(domain, callback), metaData);
    }
}
