/*
 * Builds JSON log records for native and NP API calls and for custom events, and hands each record
 * to both ConsoleManager and ScvManager. Callers bracket a call in two steps. First, start or
 * npLogStart stores a sequence id, trimmed parameters and a start time on the MetaData. Then a
 * matching end or npLogEnd reads those values back and builds the record with a finish time.
 * getRequestBody picks the layout: getHead and getBody when ScvManager is inactive, or getHeadV2
 * and getBodyV2 when it is active and for the device record that init sends. getFinedContent
 * shortens two bulky string fields before parameters or responses are escaped into a record.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sybenex.android.mop.internal.EmulatorDetector;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state of its own; everything a log record needs between start and end lives in
 * the MetaData object passed to each method.
 */
public class ApiLogManager {

	private static final String TAG = "ApiLogManager";

	/**
	 * The one shared instance, created lazily by get.
	 */
	private static ApiLogManager mInstance;

	/**
	 * Double-checked creation: the lock is taken only while no instance exists, and the second
	 * null test stops two threads that both passed the first test from each creating one.
	 */
	public static ApiLogManager get() {
		if (mInstance == null) {
			synchronized (ApiLogManager.class) {
				if (mInstance == null) {
					mInstance = new ApiLogManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * A per-MetaData flag turns logging on by itself; otherwise logging needs an application
	 * context and at least one of the two managers to be active. A null MetaData gives false.
	 */
	public boolean isActive(final MetaData metaData) {
		if (metaData == null) {
			return false;
		}

		if (metaData.isEachLogActivated()) {
			return true;
		}

		Context context = NcPlatformSdk.getApplicationContext();
		if (context == null) {
			return false;
		}

		boolean active = false;
		if (ConsoleManager.get().isActivate() || ScvManager.get().isActivate()) {
			active = true;
		}

		return active;
	}

	/**
	 * Both managers get the same object, so when SCV is active the console sink also receives the
	 * SCV-format record; the false and null arguments mark it as an ordinary log with no response
	 * handler.
	 */
	private void send(final JSONObject json, final MetaData metaData) {
		ConsoleManager.get().send(json, metaData);
		ScvManager.get().send(json, metaData, false, null);
	}

	/**
	 * Logs a one-shot event whose key/value pairs become the record's response field; the sequence
	 * id is fixed at 1 and success is passed through as given, which may be null.
	 */
	public void event(
			MetaData metaData,
			Boolean success,
			String[] keys,
			Object... vals) {
		if (metaData == null) {
			return;
		}

		JSONObject paramsJson = new JSONObject();
		// Pairs are matched by index, so vals must be at least as long as keys and extra vals are
		// ignored. Null values are skipped. A null key makes put throw, which ends the loop but
		// keeps the pairs already added.
		if (keys != null && vals != null) {
			try {
				for (int i=0; i<keys.length; i++) {
					String key = keys[i];
					Object val = vals[i];
					if (val != null) {
						paramsJson.put(key, val.toString());
					}
				}
			} catch (JSONException e) {
				LogUtils.e(TAG, "event JSONException", e);
			}
		}

		// Events have no separate start call, so the start time is stamped here and started_at
		// ends up close to finished_at.
		metaData.setNativeRequestStartTime(System.currentTimeMillis());
		JSONObject fullRequestBody = getRequestBody(
				SECTION.NATIVE,
				TYPE.EVENT_LOG,
				1,
				metaData,
				null,
				null,
				Utils.getJsonEscapedString(getFinedContent(metaData.getApiDomain(), paramsJson)),
				null,
				success);
		send(fullRequestBody, metaData);
	}

	/**
	 * Unlike the overload above, this one builds through getEventTypeRequestBody, which always
	 * records the event as succeeded.
	 */
	public void event(
			MetaData metaData,
			String[] keys,
			Object... vals) {
		if (metaData == null) {
			return;
		}

		JSONObject paramsJson = new JSONObject();
		if (keys != null && vals != null) {
			try {
				for (int i=0; i<keys.length; i++) {
					String key = keys[i];
					Object val = vals[i];
					if (val != null) {
						paramsJson.put(key, val.toString());
					}
				}
			} catch (JSONException e) {
				LogUtils.e(TAG, "event JSONException", e);
			}
		}

		metaData.setNativeRequestStartTime(System.currentTimeMillis());
		JSONObject fullRequestBody = getEventTypeRequestBody(
				metaData,
				Utils.getJsonEscapedString(getFinedContent(metaData.getApiDomain(), paramsJson)));
		send(fullRequestBody, metaData);
	}

	/**
	 * Must run before end on the same MetaData: end reads the sequence id, escaped parameters and
	 * start time stored here. Each start takes a new id from the MetaData.
	 */
	public void start(JSONObject params, MetaData metaData) {
		if (metaData == null) {
			return;
		}

		// The id stored here becomes the sid of the matching end record, which ties the two halves
		// of one call together.
		metaData.setNativeCallLogSid(metaData.nextLogSequenceId());
		metaData.setScvNativeParams(Utils.getJsonEscapedString(getFinedContent(metaData.getApiDomain(), params)));
		metaData.setNativeRequestStartTime(System.currentTimeMillis());
	}

	/**
	 * The same as end(Object, MetaData), but with no response, and it is always marked successful.
	 */
	void end(final MetaData metaData) {
		// isActive returns false for a null MetaData, so the null test after it never changes the
		// outcome.
		if (!isActive(metaData)) {
			return;
		}

		if (metaData == null) {
			return;
		}

		JSONObject fullRequestBody = getRequestBody(
				SECTION.NATIVE,
				TYPE.API_LOG,
				metaData.getNativeCallLogSid(),
				metaData,
				null,
				null,
				metaData.getScvNativeParams(),
				null,
				true);
		send(fullRequestBody, metaData);
	}

	/**
	 * Sends nothing unless isActive, and the value is escaped into the response field.
	 */
	void end(Object response, final MetaData metaData) {
		if (!isActive(metaData)) {
			return;
		}

		if (metaData == null) {
			return;
		}

		JSONObject fullRequestBody = getRequestBody(
				SECTION.NATIVE,
				TYPE.API_LOG,
				metaData.getNativeCallLogSid(),
				metaData,
				null,
				null,
				metaData.getScvNativeParams(),
				Utils.getJsonEscapedString(response),
				true);
		send(fullRequestBody, metaData);
	}

	/**
	 * This overload sends without consulting isActive, and it also fills error_code and
	 * http_status from the response object.
	 */
	void end(boolean success, JSONObject data, final MetaData metaData) {
		if (metaData == null) {
			return;
		}

		int errorCode = 0;
		int httpStatus = 0;
		if (data != null) {
			// Missing keys default to 0, so a response without "error" reports error code 0.
			errorCode = data.optInt("error", 0);
			httpStatus = data.optInt("http_status", 0);
		}

		JSONObject fullRequestBody = getRequestBody(
				SECTION.NATIVE,
				TYPE.API_LOG,
				metaData.getNativeCallLogSid(),
				metaData,
				null,
				null,
				metaData.getScvNativeParams(),
				Utils.getJsonEscapedString(getFinedContent(metaData.getApiDomain(), data)),
				success,
				errorCode,
				httpStatus);
		send(fullRequestBody, metaData);
	}

	/**
	 * NP counterpart of start: it stores only the time and parameters, because npLogEnd takes its
	 * sequence id as an argument.
	 */
	public void npLogStart(MetaData metaData, JSONObject params) {
		if (metaData == null) {
			return;
		}

		metaData.setNpRequestStartTime(System.currentTimeMillis());
		metaData.setScvNpParams(Utils.getJsonEscapedString(getFinedContent(metaData.getApiDomain(), params)));
	}

	/**
	 * group and name, when either is non-empty, replace the API class and method taken from the
	 * MetaData in the record.
	 */
	public void npLogEnd(final int sid, final String group, final String name,
	                     final boolean success, final JSONObject data, MetaData metaData) {
		if (metaData == null) {
			return;
		}

		int errorCode = 0;
		int httpStatus = 0;
		if (data != null) {
			errorCode = data.optInt("error", 0);
			httpStatus = data.optInt("http_status", 0);
		}

		JSONObject fullRequestBody = getRequestBody(
				SECTION.NP,
				TYPE.API_LOG,
				sid,
				metaData,
				group,
				name,
				metaData.getScvNpParams(),
				Utils.getJsonEscapedString(getFinedContent(metaData.getApiDomain(), data)),
				success,
				errorCode,
				httpStatus);
		send(fullRequestBody, metaData);
	}

	/**
	 * Sends the device-description record straight to ScvManager, bypassing send. The true flag to
	 * getRequestBody forces the SCV layout with log_type 1, and the true flag to send goes with
	 * the caller's response handler. metaData must be non-null here.
	 */
	public void init(ScvHttp.ResponseHandler responseHandler, MetaData metaData) {
		JSONObject fullRequestBody = getRequestBody(
				SECTION.NATIVE,
				TYPE.API_LOG,
				metaData.getNativeCallLogSid(),
				metaData,
				null,
				null,
				metaData.getScvNativeParams(),
				null,
				true,
				0,
				0,
				true);
		ScvManager.get().send(fullRequestBody, metaData, true, responseHandler);
	}

	/*****************************************************************************************************************
	 * function - data part of json
	 *****************************************************************************************************************/
	enum SECTION {
		/**
		 * The numeric code is written as "section" in console heads and as "layer" in SCV heads.
		 */
		NP(100),
		NATIVE(200),
		ENGINE(300);

		final int nativeInt;
		SECTION (int nativeInt) {
			this.nativeInt = nativeInt;
		}

		public int get() {
			return nativeInt;
		}
	}

	/**
	 * The numeric code becomes the body's "type" field.
	 */
	enum TYPE {
		API_LOG(100),
		EVENT_LOG(200);

		final int nativeInt;
		TYPE (int nativeInt) {
			this.nativeInt = nativeInt;
		}

		public int get() {
			return nativeInt;
		}
	}

	/**
	 * Event records always use NATIVE and sid 1. The SCV branch places params into the response
	 * field; the console branch builds its body without params.
	 */
	private static JSONObject getEventTypeRequestBody(MetaData metaData, String params) {
		JSONObject fullRequestBody = new JSONObject();

		final SECTION section = SECTION.NATIVE;
		if (ScvManager.get().isActivate()) {
			JSONObject head;
			JSONObject body;
			try {
				head = getHeadV2(false, section, 1, metaData);
				body = getEventTypeBodyV2(section, metaData, params);
				fullRequestBody.put("head", head);
				fullRequestBody.put("body", body);
			} catch (JSONException e) {
				LogUtils.e(TAG, "getHeadV2 or getBodyV2 JSONException", e);
			}
		} else {
			JSONObject head;
			JSONObject body;
			try {
				head = getHead(section, 1, metaData);
				body = getEventTypeBody(metaData, null, null);
				fullRequestBody.put("head", head);
				fullRequestBody.put("body", body);
			} catch (JSONException e) {
				LogUtils.e(TAG, "getHead JSONException", e);
			}
		}

		return fullRequestBody;
	}

	/**
	 * Writes the fixed texts "" and "Event Data" for parameters and response, so the console event
	 * body never carries the event's key/value pairs.
	 */
	private static JSONObject getEventTypeBody(MetaData metaData, final String group, final String name) {
		JSONObject body = new JSONObject();

		JSONObject data = new JSONObject();
		try {
			// A negative domain counts as unset and leaves the key out.
			if (metaData.getApiDomain() >= 0) {
				data.put("domain", metaData.getApiDomain());
			}
			// Only when both names are empty are the MetaData's API class and method used; a
			// single non-empty name is written alongside a possibly empty partner.
			if (TextUtils.isEmpty(group) && TextUtils.isEmpty(name)) {
				data.put("group", metaData.getApiClass());
				data.put("name", metaData.getApiMethod());
			} else {
				data.put("group", group);
				data.put("name", name);
			}
			data.put("parameters", "");
			data.put("response", "Event Data");
			data.put("success", true);

			body.put("type", TYPE.EVENT_LOG.get());
			body.put("data", data);
		} catch (JSONException e) {
			LogUtils.e(TAG, "getBody JSONException", e);
		}

		return body;
	}

	//full log message with "head" and "body" keys
	private static JSONObject getRequestBody(SECTION section, TYPE type, int sid, MetaData data, final String group,
	     	                                 final String name, final String params, final String retErr, Boolean success) {
		// Console callers have no error code or HTTP status, so both go in as 0 and isDevice as
		// false.
		return getRequestBody(section, type, sid, data, group, name, params, retErr, success, 0, 0, false);
	}
	//full log message with "head" and "body" keys
	private static JSONObject getRequestBody(SECTION section, TYPE type, int sid, MetaData data, final String group,
	     	                                   	 final String name, final String params, final String retErr, Boolean success, int errorCode, int httpStatus) {
		return getRequestBody(section, type, sid, data, group, name, params, retErr, success, errorCode, httpStatus, false);
	}
	/**
	 * If head or body building throws, the partially filled object is still returned and sent.
	 */
	private static JSONObject getRequestBody(SECTION section, TYPE type, int sid, MetaData data, final String group,
	     	                       		         final String name, final String params, final String retErr, Boolean success, int errorCode, int httpStatus, boolean isDevice) {
		JSONObject fullRequestBody = new JSONObject();

		// isDevice forces the SCV layout even when ScvManager reports inactive, because the device
		// record is only meaningful there.
		if (!ScvManager.get().isActivate() && !isDevice) { //CONSOLE
			JSONObject head;
			JSONObject body;
			try {
				head = getHead(section, sid, data);
				body = getBody(type, data, group, name, params, retErr, success);
				fullRequestBody.put("head", head);
				fullRequestBody.put("body", body);
			} catch (JSONException e) {
				LogUtils.e(TAG, "getHead JSONException", e);
			}
		} else { //SCV
			JSONObject headV2;
			JSONObject bodyV2;
			try {
				headV2 = getHeadV2(isDevice, section, sid, data);
				bodyV2 = getBodyV2(type, section, data, group, name, params, retErr, success, errorCode, httpStatus);
				fullRequestBody.put("head", headV2);
				fullRequestBody.put("body", bodyV2);
			} catch (JSONException e) {
				LogUtils.e(TAG, "getHeadV2 or getBodyV2 JSONException", e);
			}
		}

		return fullRequestBody;
	}

	//CONSOLE
	private static JSONObject getHead(SECTION section, int sid, MetaData data) {
		// Console head, version 2.0. Missing string values are written as the literal text "null"
		// rather than JSON null.
		JSONObject head = new JSONObject();

		JSONObject device = new JSONObject();
		JSONObject application = new JSONObject();
		JSONObject filter = new JSONObject();
		try {
			// Fallback order: the MetaData's log UUID if non-empty, else the map device id when an
			// application context exists, else "null".
			String device_id = !TextUtils.isEmpty(data.getLogUuid()) ? data.getLogUuid() : ((NcPlatformSdk.getApplicationContext() != null) ? MapManager.get().getMapDeviceId() : "null");
			String mac = "null";
			String did = device_id != null ? device_id : "null";
			String adid = (ConsoleManager.get().getCachedAdid() != null) ? ConsoleManager.get().getCachedAdid() : "null";
			String gameAccountId = "null";
			String userId = "null";

			if (NcPlatformSdk.getApplicationContext() != null) {
				gameAccountId = (UserManager.getGameAccountId() != null) ? UserManager.getGameAccountId() : "null";
				userId = (UserManager.getUserId() != null) ? UserManager.getUserId() : "null";
				mac = Utils.getMacAddress(NcPlatformSdk.getApplicationContext(), false);
			}

			device.put("id", device_id);
			device.put("model", Utils.getDeviceModel());
			device.put("runtime_platform", "Android");
			device.put("os", "ANDROID");
			device.put("os_version", android.os.Build.VERSION.RELEASE);
			device.put("country_code", NcPlatformSdk.getCountryCodeInternal());
			device.put("timezone_offset", Utils.getTimeZoneOffset());

			application.put("version", NcPlatformSdk.getAppVersionInternal());
			application.put("sdk", "Android");
			application.put("sdk_version", NcPlatformSdk.getSdkVersionInternal());

			filter.put("mac", (mac != null) ? mac : "null");
			filter.put("game_account_id", gameAccountId);
			filter.put("user_id", userId);
			filter.put("adid", adid);
			filter.put("did", did);

			head.put("version", 2.0);
			head.put("section", section.get());
			head.put("tid", data.getLogTid());
			head.put("sid", sid);
			// ENGINE has no stored start time, so its head carries no started_at key.
			if (section == SECTION.NP) {
				head.put("started_at", data.getNpRequestStartTime());
			} else if (section == SECTION.NATIVE) {
				head.put("started_at", data.getNativeRequestStartTime());
			}
			head.put("finished_at", System.currentTimeMillis());
			head.put("device", device);
			head.put("filter", filter);
			head.put("application", application);

			LogUtils.d(TAG, "getHead(" + ConsoleManager.get().getCachedAdid() + "): " + head);

		} catch (JSONException e) {
			LogUtils.e(TAG, "getHead JSONException", e);
		}

		return head;
	}

	//SCV
	private static JSONObject getHeadV2(boolean isDevice, SECTION section, int sid, MetaData data) {
		// Context comes from ScvManager, not from NcPlatformSdk; every lookup that needs it writes
		// JSON null or a default when it is null.
		Context context = ScvManager.get().getContext();

		JSONObject head = new JSONObject();

		JSONObject device = new JSONObject();
		JSONObject network = new JSONObject();
		JSONObject instance = new JSONObject();
		JSONObject account = new JSONObject();
		try {
			// Prefers ScvManager's cached id and falls back to NcUtil's lookup; an empty string is
			// written when both are unavailable.
			String id = !TextUtils.isEmpty(ScvManager.get().getDeviceId()) ? ScvManager.get().getDeviceId() : ((context != null) ? NcUtil.getScvDeviceId(context) : null);
			String mac = null;
			String emulatorType = "Device";
			String screen_resolution = "0,0";
			String type = null;
			String power = null;
			String game_account_id = null;
			String user_id = null;
			String engine = null;

			device.put("id", (id != null) ? id : "");
			// Device records (log_type 1) describe hardware and OS; API and event records
			// (log_type 2) instead carry the SDK device id, screen size and signal strength.
			if (isDevice) {
				device.put("model_name",  Utils.getDeviceModel());
				device.put("memory_size", Utils.convertSizeToReducedSizeString(context != null ? Utils.getDeviceMemorySize(context) : 0));
				String cachedHostname = ScvManager.get().getCachedHostname();
				device.put("host_name", (cachedHostname != null) ? cachedHostname : JSONObject.NULL);
			} else {
				String sdk_did = (NcPlatformSdk.getApplicationContext() != null) ? MapManager.get().getMapDeviceId() : null;
				device.put("sdk_did", (sdk_did != null) ? sdk_did : JSONObject.NULL);
			}
			if (isDevice) {
				if (context != null) {
					mac = Utils.getMacAddress(context, true);
				}
				device.put("mac_address", (mac != null) ? mac : JSONObject.NULL);
				device.put("cpu_architecture", Build.CPU_ABI);
				device.put("gpu_api_type", JSONObject.NULL);
			} else {
				// Without a context the metrics stay at their defaults, so the resolution is
				// written from zero-initialised fields, for example "0,0".
				DisplayMetrics metrics = new DisplayMetrics();
				if (context != null) {
					((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay().getMetrics(metrics);
				}
				screen_resolution = metrics.widthPixels + "," + metrics.heightPixels;
				device.put("screen_resolution", screen_resolution);
			}

			if (context != null) {
				type = NetworkUtils.getConnectivityTypeName(context);
			}
			network.put("type", (type != null) ? type : JSONObject.NULL);

			if (!isDevice) {
				if (context != null) {
					power = Utils.getMobileNetworkStrength(context);
				}
				network.put("power", (power != null) ? power : JSONObject.NULL);
			}

			instance.put("id", ScvManager.get().getInstanceId());
			instance.put("os_type", "ANDROID");

			if (isDevice) {
				instance.put("os_version", Build.VERSION.RELEASE);

				if (context != null) {
					// Any non-null result other than UNKNOWN counts as an emulator; a null or
					// UNKNOWN result keeps the default "Device".
					EmulatorDetector.EmulatorType emulatedGuess = EmulatorDetector.get(context).detect();
					if (emulatedGuess != null &&
							emulatedGuess != EmulatorDetector.EmulatorType.UNKNOWN) {
						emulatorType = "Emulator";
					}
				}
				instance.put("runtime_platform", emulatorType);

				instance.put("sdk_type", "ANDROID");
				instance.put("sdk_version", NcPlatformSdk.getSdkVersionInternal());

				String country_code = (context != null) ? Utils.getCountryCode(context) : null;
				if (!TextUtils.isEmpty(country_code)) {
					// Underscore becomes hyphen, so "ko_KR" is written as "ko-KR".
					country_code = country_code.replace("_", "-");
				}
				instance.put("system_country_code", (country_code != null) ? country_code : JSONObject.NULL);
				instance.put("system_language_code", Resources.getSystem().getConfiguration().locale.getLanguage());

				String system_timezone_offset = Utils.getTimeZoneOffset();
				if (!TextUtils.isEmpty(system_timezone_offset)) {
					// Colons are stripped, so an offset such as "+09:00" is written as "+0900".
					system_timezone_offset = system_timezone_offset.replace(":", "");
				}
				instance.put("system_timezone_offset", system_timezone_offset);
				instance.put("engine_version", Build.VERSION.RELEASE);
			}

			if (!TextUtils.isEmpty(ScvManager.get().getEffectiveDataType())) {
				engine = ScvManager.get().getEffectiveDataType();
			}
			instance.put("effective_data_type", (engine != null) ? engine : JSONObject.NULL);
			
			instance.put("app_version", NcPlatformSdk.getAppVersionInternal());
			instance.put("app_identifier", (context != null) ? context.getPackageName() : JSONObject.NULL);

			if (NcPlatformSdk.getApplicationContext() != null) {
				game_account_id = UserManager.getGameAccountId();
				user_id = UserManager.getUserId();
			}

			account.put("game_account_id", (game_account_id != null) ? game_account_id : JSONObject.NULL);
			account.put("user_id", (user_id != null) ? user_id : JSONObject.NULL);

			// Head version 3 marks the SCV layout; log_type separates the device record (1) from
			// API and event records (2).
			head.put("version", 3);
			if (isDevice) {
				head.put("log_type", 1);
			} else {
				head.put("log_type", 2);
			}
			head.put("branch", ScvManager.get().getBranchKey());
			head.put("index", ScvManager.get().getIndex());
			head.put("layer", section.get());
			head.put("tid", data.getLogTid());
			head.put("sid", sid);
			head.put("tag", ScvManager.get().getTag());
			head.put("device", device);
			head.put("network", network);
			head.put("instance", instance);
			head.put("account", account);
		} catch (JSONException e) {
			LogUtils.e(TAG, "getHeadV2 JSONException", e);
		}

		return head;
	}

	//CONSOLE
	private static JSONObject getBody(TYPE type, MetaData data, final String group, final String name,
	                                  final String params, final String retErr, Boolean success) {
		// Console body; group and name fall back to the MetaData the same way as in
		// getEventTypeBody.
		JSONObject body = new JSONObject();

		JSONObject data_ = new JSONObject();
		try {
			if (data.getApiDomain() >= 0) {
				data_.put("domain", data.getApiDomain());
			}
			if (TextUtils.isEmpty(group) && TextUtils.isEmpty(name)) {
				data_.put("group", data.getApiClass());
				data_.put("name", data.getApiMethod());
			} else {
				data_.put("group", group);
				data_.put("name", name);
			}
			// A null response is passed to put as null, which org.json treats as removing the key,
			// so "response" is absent instead of "null".
			data_.put("parameters", params != null ? params : "null");
			data_.put("response", retErr);
			data_.put("success", success);

			body.put("type", type.get());
			body.put("data", data_);
		} catch (JSONException e) {
			LogUtils.e(TAG, "getBody JSONException", e);
		}

		return body;
	}

	//SCV
	private static JSONObject getBodyV2(TYPE type, SECTION section, MetaData data, final String group, final String name,
	                                    final String params, final String retErr, Boolean success, int errorCode, int httpStatus) {
		// SCV body, with renamed fields (api_group, succeed and others) and with timing that the
		// console layout keeps in the head instead.
		JSONObject body = new JSONObject();

		JSONObject data_ = new JSONObject();
		try {
			if (data.getApiDomain() >= 0) {
				data_.put("api_domain", data.getApiDomain());
			}
			if (TextUtils.isEmpty(group) && TextUtils.isEmpty(name)) {
				data_.put("api_group", data.getApiClass());
				data_.put("api_name", data.getApiMethod());
			} else {
				data_.put("api_group", group);
				data_.put("api_name", name);
			}
			data_.put("parameters", (params != null) ? params : JSONObject.NULL);
			data_.put("response", (retErr != null) ? retErr : JSONObject.NULL);
			data_.put("succeed", success);
			data_.put("error_code", errorCode);

			// The start time comes from the slot that matches the section: NP and NATIVE are
			// stored separately on MetaData by npLogStart and by start/event. For ENGINE,
			// startedAt equals finishedAt, so elapsed_time is 0. For example, started 1000 and
			// finished 1250 gives elapsed_time 250.
			long startedAt = 0;
			final long finishedAt = System.currentTimeMillis();
			if (section == SECTION.NP) {
				startedAt = data.getNpRequestStartTime();
			} else if (section == SECTION.NATIVE) {
				startedAt = data.getNativeRequestStartTime();
			} else {
				startedAt = finishedAt;
			}
			data_.put("started_at", startedAt);
			data_.put("finished_at", finishedAt);
			data_.put("elapsed_time", finishedAt-startedAt);

			data_.put("error_http_status_code", httpStatus);

			body.put("type", type.get());
			body.put("data", data_);
		} catch (JSONException e) {
			LogUtils.e(TAG, "getBodyV2 JSONException", e);
		}

		return body;
	}

	private static JSONObject getEventTypeBodyV2(SECTION section, MetaData data, String params) {
		JSONObject body = new JSONObject();

		JSONObject data_ = new JSONObject();
		try {
			if (data.getApiDomain() >= 0) {
				data_.put("api_domain", data.getApiDomain());
			}

			data_.put("api_group", data.getApiClass());
			data_.put("api_name", data.getApiMethod());

			data_.put("parameters", "");
			data_.put("response", params);
			data_.put("succeed", true);
			// org.json's put with a null value removes the key, so error_code and
			// error_http_status_code never appear in event bodies.
			data_.put("error_code", null);

			long startedAt = 0;
			final long finishedAt = System.currentTimeMillis();
			if (section == SECTION.NP) {
				startedAt = data.getNpRequestStartTime();
			} else if (section == SECTION.NATIVE) {
				startedAt = data.getNativeRequestStartTime();
			} else {
				startedAt = finishedAt;
			}
			data_.put("started_at", startedAt);
			data_.put("finished_at", finishedAt);
			// Fixed at 0 whatever the gap between started_at and finished_at.
			data_.put("elapsed_time", 0);

			data_.put("error_http_status_code", null);

			body.put("type", TYPE.EVENT_LOG.get());
			body.put("data", data_);
		} catch (JSONException e) {
			LogUtils.e(TAG, "getBodyV2 JSONException", e);
		}

		return body;
	}

	/*****************************************************************************************************************
	 * params
	 *****************************************************************************************************************/
	private static JSONObject getFinedContent(int apiDomain, JSONObject copiedInfo) {
		// Only the two listed domains are trimmed; any other domain, or a code that maps to no
		// domain, passes the object through unchanged.
		NcDomain domain = NcDomain.valueOf(apiDomain);
		if (domain == null) {
			return copiedInfo;
		}
		switch(domain) {
			case NcUtil_GetDeviceResource:
				return lessenJsonValue(copiedInfo, new String[]{"resource"});
			case NcUser_UploadMyProfileImage:
				return lessenJsonValue(copiedInfo, new String[]{"image"});
		}
		return copiedInfo;
	}

	private static JSONObject lessenJsonValue(final JSONObject copiedInfo, final String[] keys) {
		// keys name the fields to shorten; only string values are touched, so numbers and nested
		// objects under those keys stay as they are.
		if (copiedInfo == null) {
			return null;
		}
		try {
			// The object is re-parsed from its text, so the caller's object is left unchanged.
			JSONObject temp = new JSONObject(copiedInfo.toString());
			for (String key : keys) {
				if (temp.has(key) && temp.get(key) instanceof String) {
					String value = temp.getString(key);
					// Strings over 10 characters keep their first 10 characters plus "...". For
					// example, a 15-character value becomes 13 characters, while a 10-character
					// value stays as it is.
					if ((value != null) && (value.length() > 10)) {
						value = (value.substring(0, 10)).concat("...");
						temp.put(key, value);
					}
				}
			}
			return temp;
		} catch (JSONException e) {
			LogUtils.e(TAG, "lessenJsonValue JSONException", e);
			// On a parse or put failure the untrimmed input is returned instead.
			return copiedInfo;
		}
	}
}
