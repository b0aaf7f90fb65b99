/*
 * Synchronous Unity wrappers around NcSdkPreference marketing info. Each one logs the raw JSON at
 * debug level, parses it, and passes the metadata along. On a JSON error it logs the error and
 * returns the default, false or null.
 */
package com.sybenex.android.mop.unity;

import android.util.Log;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcSdkPreference;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcSdkPreferenceUnity {
	private static final String TAG = "NcSdkPreferenceUnity";

	@SuppressWarnings({"unused", "WeakerAccess"})
	public static boolean setMarketingInfo(final String jsonParamsString) {
		boolean result = false;
		try {
			Log.d(TAG, "setMarketingInfo jsonParamsString : " + jsonParamsString);
			SdkParams params = new SdkParams(jsonParamsString);
			// marketingInfo is read as a string-to-string map and handed to the SDK along with the
			// metadata, and the SDK's boolean is returned as is.
			Map<String, String> marketingInfo = params.getStringMap("marketingInfo");

            result = NcSdkPreference.setMarketingInfo(marketingInfo, params.getMetaData());
		} catch (JSONException e) {
			UnityUtils.printJsonErrorMessage(NcDomain.NcSdkPreference_SetMarketingInfo, e);
		}
		return result;
	}
	@SuppressWarnings({"unused", "WeakerAccess"})
	public static String getMarketingInfo(final String jsonParamsString) {
		String marketingInfo = null;
		try {
			Log.d(TAG, "getMarketingInfo jsonParamsString : " + jsonParamsString);
			SdkParams params = new SdkParams(jsonParamsString);
            Map<String, String> map = NcSdkPreference.getMarketingInfo(params.getMetaData());
            // A null map from the SDK yields null rather than "{}". Otherwise the map is
            // serialized, so a map with utm_source=x becomes {"utm_source":"x"}.
            if(null != map)
			    marketingInfo = new JSONObject(map).toString();
		} catch (JSONException e) {
			UnityUtils.printJsonErrorMessage(NcDomain.NcSdkPreference_GetMarketingInfo, e);
		}
		return marketingInfo;
	}

	@SuppressWarnings({"unused", "WeakerAccess"})
	public static boolean clearMarketingInfo(final String jsonParamsString) {
		boolean result = false;
		try {
			Log.d(TAG, "clearMarketingInfo jsonParamsString : " + jsonParamsString);
			SdkParams params = new SdkParams(jsonParamsString);

			// Only the metadata is read; the boolean result comes straight from the SDK.
			result = NcSdkPreference.clearMarketingInfo(params.getMetaData());
		} catch (JSONException e) {
			UnityUtils.printJsonErrorMessage(NcDomain.NcSdkPreference_ClearMarketingInfo, e);
		}
		return result;
	}
}
