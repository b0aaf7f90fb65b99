/*
 * Bridges Unity calls into the NcPush push-notification SDK. Each public bridge takes a Unity
 * object name, a callback method name, a callback id and a JSON parameter string. It parses the
 * string with SdkParams, calls the matching NcPush method, and returns the NcResult to Unity
 * through UnityUtils.sendMessage with the same callback id. Most bridges post their work to the UI
 * thread of UnityPlayer.currentActivity, so they return before the SDK runs and report only
 * through the callback. Parse failures go to that same Unity callback as INVALID_JSON_DATA errors
 * under the method's own NcDomain value. getNotification reads and consumes notification extras
 * from the current Activity's Intent and returns them as a JSON string.
 */
package com.sybenex.android.mop.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPush;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcPushUnity {

	/**
	 * Log tag, also passed to every JSON error report so those reports name this class.
	 */
	private static final String TAG = NcPushUnity.class.getSimpleName();

	/**
	 * Intent extra names read by getNotification; the same strings become the keys of the JSON it
	 * returns, so Unity sees the values under their extra names.
	 */
	private static final String KEY_PUSH_ID = "push_id";
	private static final String KEY_NOTIFICATION_ID = "notification_id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_EXTRA_DATA = "extra_data";

	/**
	 * Private so the class is used only through its static bridges.
	 */
	private NcPushUnity() {

	}

	/**
	 * {@link NcPush#registerDeviceToken(Map, NcCallback, MetaData)}
	 */
	public static void registerDeviceToken(final String unityObjectName,
			final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		// Posting to the UI thread means this method returns at once; the SDK call, and any parse
		// error, reach Unity only through the callback.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A malformed parameter string throws JSONException here, before any SDK call,
					// and lands in the catch below.
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					// The "options" entry is passed as an object map; the callback forwards the
					// NcResult with callbackId so Unity can match it to the request that started
					// it.
					NcPush.registerDeviceToken(sdkParams.getObjectMap("options"),
							new NcCallback() {
								@Override
								public void onCompleted(NcResult result) {
									UnityUtils.sendMessage(unityObjectName, unityCallbackName,
											result, callbackId);
								}
							}, sdkParams.getMetaData());
				} catch (JSONException e) {
					// Reports the failure to the same Unity callback, with the raw parameter
					// string and this call's domain, so a bad request still gets an answer for its
					// callbackId.
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
							NcDomain.NcPush_RegisterDeviceToken, NcError.Error.INVALID_JSON_DATA,
							jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * {@link NcPush#unregisterDeviceToken(NcCallback, MetaData)}
	 */
	public static void unregisterDeviceToken(final String unityObjectName,
			final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					// Takes no options; only the metadata is read from the parameters.
					NcPush.unregisterDeviceToken(new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result,
									callbackId);
						}
					}, sdkParams.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
							NcDomain.NcPush_UnregisterDeviceToken, NcError.Error.INVALID_JSON_DATA,
							jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * {@link NcPush#getDeviceTokenInfo(NcCallback, MetaData)}
	 */
	public static void getDeviceTokenInfo(final String unityObjectName,
			final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					// Same shape as unregisterDeviceToken: a callback plus metadata, with no other
					// parameters.
					NcPush.getDeviceTokenInfo(new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result,
									callbackId);
						}
					}, sdkParams.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
							NcDomain.NcPush_GetDeviceTokenInfo, NcError.Error.INVALID_JSON_DATA,
							jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * {@link NcPush#updateDeviceTokenOptions(Map, NcCallback, MetaData)}
	 */
	public static void updateDeviceTokenOptions(final String unityObjectName,
			final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					// Options are read the same way as in registerDeviceToken.
					NcPush.updateDeviceTokenOptions(sdkParams.getObjectMap("options"),
							new NcCallback() {
								@Override
								public void onCompleted(NcResult result) {
									UnityUtils.sendMessage(unityObjectName, unityCallbackName,
											result, callbackId);
								}
							}, sdkParams.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
							NcDomain.NcPush_UpdateDeviceTokenOptions, NcError.Error.INVALID_JSON_DATA,
							jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * {@link NcPush#registerLocalNotificationWithInterval(android.app.Activity, int, int, String, String, String, Map, NcCallback, MetaData)}
	 * 
	 * 
	 */
	public static void registerLocalNotificationWithInterval(final String unityObjectName,
			final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					// Every field is read before the SDK call, so a JSONException raised by any
					// read means no notification is scheduled.
					final int intervalSeconds = sdkParams.getInt("intervalSeconds");
					final int notificationId = sdkParams.getInt("notificationId");
					final String title = sdkParams.getString("title");
					final String message = sdkParams.getString("message");
					final String iconName = sdkParams.getString("iconName");
					// Options are flattened to String values because NcPush takes a Map<String,
					// String> here, unlike the device-token calls.
					final Map<String, String> options = UnityUtils.convertObjectMapToStringMap(sdkParams.getObjectMap("options"));

					// The Activity is read when the Runnable runs, not when the bridge was called.
					NcPush.registerLocalNotificationWithInterval(UnityPlayer.currentActivity,
							intervalSeconds, notificationId, title, message,
							iconName, options, new NcCallback() {
								@Override
								public void onCompleted(NcResult result) {
									UnityUtils.sendMessage(unityObjectName, unityCallbackName,
											result, callbackId);
								}
							}, sdkParams.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG,
							unityObjectName,
							unityCallbackName,
							NcDomain.NcPush_RegisterLocalNotificationWithInterval,
							NcError.Error.INVALID_JSON_DATA, jsonParamsString,
							callbackId);
				}
			}
		});
	}

	/**
	 * {@link NcPush#registerLocalNotificationWithCalendar(android.app.Activity, Calendar, int, String, String, String, Map, NcCallback, MetaData)}
	 * 
	 */
	public static void registerLocalNotificationWithCalendar(final String unityObjectName,
			final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					final int notificationId = sdkParams.getInt("notificationId");
					final String scheduledTime = sdkParams.getString("scheduledTime");
					final String title = sdkParams.getString("title");
					final String message = sdkParams.getString("message");
					final String iconName = sdkParams.getString("iconName");
					final Map<String, String> options = UnityUtils.convertObjectMapToStringMap(sdkParams.getObjectMap("options"));
					// A null scheduledTime is passed on as a null Calendar; otherwise the string
					// is parsed as an ISO 8601 timestamp.
					final Calendar calendar = scheduledTime == null ? null : UnityUtils
							.convertISO8601ToCalender(scheduledTime);

					NcPush.registerLocalNotificationWithCalendar(UnityPlayer.currentActivity,
							calendar, notificationId, title, message,
							iconName, options, new NcCallback() {
								@Override
								public void onCompleted(NcResult result) {
									UnityUtils.sendMessage(unityObjectName, unityCallbackName,
											result, callbackId);
								}
							}, sdkParams.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG,
							unityObjectName,
							unityCallbackName,
							NcDomain.NcPush_RegisterLocalNotificationWithCalendar,
							NcError.Error.INVALID_JSON_DATA, jsonParamsString,
							callbackId);
				}
			}
		});
	}

	/**
	 * {@link NcPush#unregisterLocalNotification(android.app.Activity, int, NcCallback, MetaData)}
	 * 
	 */
	public static void unregisterLocalNotification(final String unityObjectName,
			final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					final int notificationId = sdkParams.getInt("notificationId");
					// The notificationId is the only value read besides metadata.
					NcPush.unregisterLocalNotification(UnityPlayer.currentActivity, notificationId,
							new NcCallback() {
								@Override
								public void onCompleted(NcResult result) {
									UnityUtils.sendMessage(unityObjectName, unityCallbackName,
											result, callbackId);
								}
							}, sdkParams.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
							NcDomain.NcPush_UnregisterLocalNotification, NcError.Error.INVALID_JSON_DATA,
							jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * This is SDK internal method.
	 */
	public static void sendPushMessage(String pushId, String notificationId, boolean isAppOpened,
			String additionalData) {
		// Calls NcPush's sendPushMessage by reflection through UnityUtils; the listed parameter
		// types give isAppOpened as the wrapper Boolean, and the primitive argument is autoboxed
		// into the Object array.
		UnityUtils.invokePrivateMethod(NcPush.class, "sendPushMessage",
				new Class[] { String.class, String.class, Boolean.class, String.class }, new Object[] { pushId,
						notificationId, isAppOpened, additionalData });
	}

	/**
	 * This is SDK internal method.
	 */
	public static String getNotification() {
		// Works on the Activity's current Intent, so the result depends on which Intent launched
		// the Activity or was last set on it.
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = activity.getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras at all, nothing is read and the method falls through to return "{}".
		if (bundle != null && bundle.keySet().size() > 0) {
			String notificationId = null;
			// Each extra is removed after reading so a later call does not report the same
			// notification again.
			if (intent.hasExtra(KEY_NOTIFICATION_ID)) {
				notificationId = intent.getStringExtra(KEY_NOTIFICATION_ID);
				intent.removeExtra(KEY_NOTIFICATION_ID);
			}
			String pushId = null;
			if (intent.hasExtra(KEY_PUSH_ID)) {
				pushId = intent.getStringExtra(KEY_PUSH_ID);
				intent.removeExtra(KEY_PUSH_ID);
			}
			String type = null;
			if (intent.hasExtra(KEY_TYPE)) {
				type = intent.getStringExtra(KEY_TYPE);
				intent.removeExtra(KEY_TYPE);
			}
			String extraData = null;
			if (intent.hasExtra(KEY_EXTRA_DATA)) {
				extraData = intent.getStringExtra(KEY_EXTRA_DATA);
				intent.removeExtra(KEY_EXTRA_DATA);
			}
			// Stores the Intent back on the Activity after the removals.
			activity.setIntent(intent);

			// Without a push id or notification id nothing is reported, and type and extra_data,
			// already removed, are dropped. For example, extras push_id=p and type=t yield
			// {"push_id":"p","type":"t"}, while type=t alone yields "{}".
			if (pushId == null && notificationId == null) {
				return "{}";
			}

			try {
				JSONObject json = new JSONObject();
				// Only keys that were present are written; absent ones are omitted rather than set
				// to null.
				if (pushId != null) {
					json.put(KEY_PUSH_ID, pushId);
				}
				if (notificationId != null) {
					json.put(KEY_NOTIFICATION_ID, notificationId);
				}
				if (type != null) {
					json.put(KEY_TYPE, type);
				}
				if (extraData != null) {
					json.put(KEY_EXTRA_DATA, extraData);
				}
				return json.toString();
			} catch (JSONException e) {
				// On a JSON error the message is logged at debug level and the method falls
				// through to "{}".
				Log.d(TAG, e.getMessage());
			}
		}
		return "{}";
	}

	/**
	 * Shows the push agreement on the current Activity through NcPush.showPushAgreement and
	 * forwards its NcResult to the Unity callback; a malformed parameter string is reported under
	 * NcPush_ShowPushAgreement.
	 */
	public static void showPushAgreement(final String unityObjectName,
			final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					NcPush.showPushAgreement(UnityPlayer.currentActivity, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result,
									callbackId);
						}
					}, sdkParams.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
							NcDomain.NcPush_ShowPushAgreement, NcError.Error.INVALID_JSON_DATA,
							jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * {@link NcPush#assignDeviceTopics(Map, NcCallback, MetaData)}
	 * 
	 */
	public static void assignDeviceTopics(final String unityObjectName,
			final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					// Topics are read with getStringMap, so the map handed to NcPush carries
					// String values, unlike the object maps used for device-token options.
					NcPush.assignDeviceTopics(sdkParams.getStringMap("options"),
							new NcCallback() {
								@Override
								public void onCompleted(NcResult result) {
									UnityUtils.sendMessage(unityObjectName, unityCallbackName,
											result, callbackId);
								}
							}, sdkParams.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
							NcDomain.NcPush_AssignDeviceTopics, NcError.Error.INVALID_JSON_DATA,
							jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * {@link NcPush#registerActionableButtons(org.json.JSONArray, NcCallback, MetaData)}
	 */
	public static void registerActionableButtons(final String unityObjectName,
			final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		// Unlike the other bridges, this one is not posted to the UI thread: parsing and the SDK
		// call run on the caller's thread before the method returns.
		try {
			SdkParams sdkParams = new SdkParams(jsonParamsString);
			// The "info" entry is passed on as a JSONArray without conversion.
			NcPush.registerActionableButtons(sdkParams.getJsonArray("info"),
					new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result,
									callbackId);
						}
					}, sdkParams.getMetaData());
		} catch (JSONException e) {
			UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
					NcDomain.NcPush_RegisterActionableButtons, NcError.Error.INVALID_JSON_DATA,
					jsonParamsString, callbackId);
		}
	}
}
