/*
 * Bridges Unity calls into the NcReport reporting SDK with the same pattern as the push bridges.
 * Each method posts a Runnable to the UI thread of UnityPlayer.currentActivity, parses the JSON
 * parameter string with SdkParams, and calls one NcReport method. Its NcResult goes back to the
 * named Unity object and callback method with the caller's callbackId. Parse failures go to that
 * same callback as INVALID_JSON_DATA under the method's NcDomain value, along with the raw
 * parameter string.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcReport;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcReportUnity {

	/**
	 * Log tag, passed into each JSON error report so those reports name this class.
	 */
	private static final String TAG = NcReportUnity.class.getSimpleName();

	/**
	 * Private; the class exposes only static bridges.
	 */
	private NcReportUnity() {

	}

	/**
     * {@link NcReport#getReportForm(String, NcCallback, MetaData)}
     */
    public static void getReportForm(final String unityObjectName, final String unityCallbackName,
            final String callbackId, final String jsonParamsString) {
    	// The bridge returns before this runs, so the form or a parse error reaches Unity only
    	// through the callback.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
        		try {
        			// A malformed string throws here, before any request is made.
        			SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // Only reportTypeId is read from the parameters, besides metadata.
                    NcReport.getReportForm(
                            sdkParams.getString("reportTypeId"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(
                                            unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    // The raw parameter string and callbackId are sent back so Unity can tie the
                    // error to its request.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcReport_GetReportForm, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
    		}
    	});
    }
    
    /**
     * {@link NcReport#report(String, List, Map, Map, NcCallback, MetaData)}
     */
    public static void report(final String unityObjectName, final String unityCallbackName,
            final String callbackId, final String jsonParamsString) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
        		try {
        			SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // The target account id is a string, reportTypeIds a list of strings, and
                    // context and extraData object maps; arguments are evaluated in order, so a
                    // JSONException raised by any of these reads stops the report before
                    // NcReport.report is called.
                    NcReport.report(
                            sdkParams.getString("targetGameAccountId"),
                            sdkParams.getStringList("reportTypeIds"),
                            sdkParams.getObjectMap("context"),
                            sdkParams.getObjectMap("extraData"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(
                                            unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcReport_Report, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
    		}
    	});
    }
    
    /**
     * {@link NcReport#uploadAttachmentFile(String, NcCallback, MetaData)}
     */
    public static void uploadAttachmentFile(final String unityObjectName,
            final String unityCallbackName, final String callbackId, final String jsonParamsString) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
        		try {
        			SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // The attachment is passed as the Base64 string taken from
                    // "base64EncodedData"; this bridge does no decoding.
                    NcReport.uploadAttachmentFile(
                            sdkParams.getString("base64EncodedData"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(
                                            unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcReport_UploadAttachmentFile, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
    		}
    	});
    }
    
    /**
     * {@link NcReport#getMyDailyReportLimits(String, NcCallback, MetaData)}
     */
    public static void getMyDailyReportLimits(final String unityObjectName,
            final String unityCallbackName, final String callbackId, final String jsonParamsString) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
        		try {
        			SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // countingKey is the only argument read besides metadata; the limits arrive
                    // through the callback.
                    NcReport.getMyDailyReportLimits(
                            sdkParams.getString("countingKey"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(
                                            unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Errors use NcReport_GetMyDailyReportLimits, so Unity can tell which bridge
                    // failed.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcReport_GetMyDailyReportLimits, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
    		}
    	});
    }
}
