package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcUtil;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;

/**
 * Bridge between Unity and NcUtil. Each entry takes a JSON string whose "Params" object holds the
 * arguments. Asynchronous entries answer through UnitySendMessage to the given object and method,
 * tagged with callbackId. Synchronous getters return a value directly.
 */
public class NcUtilUnity {
	private static final String TAG = NcUtilUnity.class.getSimpleName();
	
	// Service Information
	
	/**
	 * Retrieve <i>Advertising Id</i> information and send the result to Unity.
	 */
	public static void getAdvertisingId(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		// Parsing and the NcUtil call both run on the UI thread. This method returns before any
		// reply is sent.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					// Read but not used; a missing or invalid value still ends in the JSON error path.
					params.getString("gameAccountId");
					params.getObjectMap("extraData");
					
					NcUtil.getAdvertisingId(UnityPlayer.currentActivity, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							// The callbackId is echoed back as "_callbackId" so the Unity side can
							// match this reply to its request. When callbackId is null the field
							// is left out.
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch (JSONException e) {
					// Bad JSON still produces a reply, so a Unity caller waiting on callbackId
					// always gets an answer.
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUtil_GetAdvertisingId, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	/**
	 * Get <i>Time Zone Offset</i> information.
	 * 
	 * @return
	 * 		- <i>Time Zone Offset</i> information, or an empty string if the parameters are not valid JSON <br>
	 */
	public static String getTimeZoneOffset(final String jsonParamsString) {
		try {
			// "Params" must be present even though no argument is read. A string without it ends
			// in the catch, and "" is returned.
			SdkParams params = new SdkParams(jsonParamsString);
			
			// A null result from NcUtil is also returned as "", so "" alone does not mean the JSON
			// was bad.
			return UnityUtils.returnStringToUnity(NcUtil.getTimeZoneOffset(params.getMetaData()));
		} catch (JSONException e) {
			UnityUtils.printJsonErrorMessage(NcDomain.NcUtil_GetTimeZoneOffset, e);
		}
		// Reached only after a JSON error.
		return "";
	}
	
	/**
	 * Retrieve <i>Unique Id</i> information.
	 * 
	 * @return
	 * 		- <i>Unique Id</i> information is returned as <b>String</b>, or an empty string if the parameters are not valid JSON <br>
	 */
	public static String getUniqueId(final String jsonParamsString) {
		try {
			SdkParams params = new SdkParams(jsonParamsString);
			
			return UnityUtils.returnStringToUnity(NcUtil.getUniqueId(params.getMetaData()));
		} catch (JSONException e) {
			UnityUtils.printJsonErrorMessage(NcDomain.NcUtil_GetUniqueId, e);
		}
		return "";
	}
	
	/**
	 * Check whether the device is an emulator or not and return the judgement as <b>boolean</b>.<br>
	 * 
	 * @return
	 * 		- <b>true</b> : The device running current Application is an emulator.<br>
	 * 		- <b>false</b> : The device running current Application is not an emulator.<br>
	 */
	public static boolean checkAndroidEmulator() {
		// Runs on the calling thread and takes no JSON input, unlike the other entries.
		return NcUtil.checkAndroidEmulator();
	}
	
	// Device Utility
	
	/**
	 * Retrieve information of the device of the given {@code type} and send the result to Unity.
	 */
	public static void getDeviceResource(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					// getInt throws when "type" is missing or not numeric. That sends the JSON
					// error reply instead of calling NcUtil.
					int type = params.getInt("type");
					// A missing or JSON-null "options" is passed on as null.
					Map<String, Object> options = params.getObjectMap("options");
					NcUtil.getDeviceResource(UnityPlayer.currentActivity, type, options, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUtil_GetDeviceResource, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	/**
	 * Open AppSettings of the application in the device settings.
	 */
	public static void openAppSettings(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					// A missing or JSON-null "menu" is passed on as null rather than failing.
					String menu = params.getString("menu");
					
					NcUtil.openAppSettings(UnityPlayer.currentActivity, menu, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUtil_OpenAppSettings, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	/**
	 * Retrieve <i>Device Model</i> information from the device running application.
	 * 
	 * @return
	 * 		- <i>Model Name</i> of the device is returned in <b>String</b>, or an empty string if the parameters are not valid JSON <br>
	 */
	public static String getDeviceModelName(final String jsonParamsString) {
		try {
			SdkParams params = new SdkParams(jsonParamsString);
			
			return UnityUtils.returnStringToUnity(NcUtil.getDeviceModelName(params.getMetaData()));
		} catch (JSONException e) {
			UnityUtils.printJsonErrorMessage(NcDomain.NcUtil_GetDeviceModelName, e);
		}
		return "";
	}
	
	// Share
	
	/**
	 * Share a message and a link.
	 */
	public static void shareLink(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					// A missing "message" or "url" becomes null. Only a missing "Params" object or
					// malformed JSON reaches the error reply.
					String message = params.getString("message");
					String url = params.getString("url");
					NcUtil.shareLink(UnityPlayer.currentActivity, message, url, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUtil_ShareLink, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	/**
	 * Share a Base64 encoded image.
	 */
	public static void shareImage(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					String base64EncodedImage = params.getString("base64EncodedImage");
					
					NcUtil.shareImage(UnityPlayer.currentActivity, base64EncodedImage, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUtil_ShareImage, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	// Device Util
	
	/**
	 * Retrieve <i>Device Contacts</i> as page {@code pageIndex} including {@code pageSize} contacts count.
	 */
	public static void getDeviceContacts(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					// Both values are required integers, and a missing or non-numeric one sends
					// the JSON error reply. No range check is made here.
					int pageIndex = params.getInt("pageIndex");
					int pageSize = params.getInt("pageSize");
					
					NcUtil.getDeviceContacts(UnityPlayer.currentActivity, pageIndex, pageSize, new NcCallback() {
						
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUtil_GetDeviceContacts, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	/**
	 * Retrieve <i>All Device Contacts</i> at once.
	 */
	public static void getAllDeviceContacts(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only "Params" and its optional "_transactionInfo" are read.
					SdkParams params = new SdkParams(jsonParamsString);
					
					NcUtil.getAllDeviceContacts(UnityPlayer.currentActivity, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUtil_GetAllDeviceContacts, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
}
