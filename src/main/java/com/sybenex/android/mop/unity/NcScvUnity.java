/*
 * Reads an API key and optional "options" and "extraOptions" objects from the Unity JSON, renames
 * their fields into a snake_case option map, and calls NcScv.initialize with the current activity.
 * A JSON error is only logged, and initialize is then not called.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcScv;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcScvUnity {
	private static final String TAG = "NcScvUnity";

	@SuppressWarnings("unused")
	public static void initialize(final String jsonParamsString) {
		try {
			SdkParams params = new SdkParams(jsonParamsString);
			String gameTag = params.getString("apiKey");
			JSONObject option = params.getJsonObject("options");

			// option
			String tag = null;
			String host = null;
			String branch = null;

			// These defaults never reach the map, because the keys are put only when extraOptions
			// is present.
			Long instanceId = 0L;
			String deviceId = "";
			boolean byEngine = false;

			JSONObject extraOptions = params.getJsonObject("extraOptions");

			Map<String, Object> optionMap = new HashMap<String, Object>();

			// When either object is given, all of its keys are required: getString, getLong and
			// getBoolean throw JSONException on a missing key.
			if (option != null) {
				tag = option.getString("Tag");
				host = option.getString("ServerHost");
				branch = option.getString("Branch");

				optionMap.put("tag", tag);
				optionMap.put("server_host", host);
				optionMap.put("branch", branch);
			}

			if(extraOptions != null) {
				instanceId = extraOptions.getLong("instance_id");
				deviceId = extraOptions.getString("device_id");
				byEngine = extraOptions.getBoolean("by_engine");

				optionMap.put("instance_id", instanceId);
				optionMap.put("device_id", deviceId);
				optionMap.put("by_engine", byEngine);
			}

			NcScv.initialize(UnityPlayer.currentActivity, gameTag, optionMap, null);
		} catch (JSONException e) {
			UnityUtils.printJsonErrorMessage(NcDomain.NcScv_Initialize, e);
		}
	}
}
