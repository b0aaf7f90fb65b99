/*
 * Bridges storage requests from a Unity caller to the native NcStorage API and returns every
 * outcome to Unity asynchronously. Each public method takes the name of a Unity object, the name
 * of its callback method, a caller-chosen callbackId and a JSON parameter string. The work is
 * posted to the Unity player's current activity on the UI thread. There the JSON is read through
 * SdkParams, the matching NcStorage call is made, and its NcResult is forwarded through
 * UnityUtils.sendMessage. If reading the parameters throws a JSONException, no storage call is
 * made. Instead an INVALID_JSON_DATA error tagged with the operation's NcDomain goes back through
 * the same object, callback and id.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcStorage;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only facade with no instance state, so calls from Unity may arrive in any order and do
 * not depend on each other.
 */
public class NcStorageUnity {
    /**
     * Simple class name, passed to sendJsonErrorMessage so that error reports name this bridge.
     */
    private static final String TAG = NcStorageUnity.class.getSimpleName();

    /**
     * Private constructor so the class cannot be instantiated; all entry points are static.
     */
    private NcStorageUnity() {}

    /**
     * Expects "bucketName" in the JSON. Returns at once, and the storage result reaches Unity
     * later through unityObjectName.unityCallbackName.
     */
    public static void getBucket(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // UnityPlayer.currentActivity must be non-null when this is called, because runOnUiThread
        // is invoked on it before anything else. The body runs immediately if the caller is
        // already on the UI thread, and is queued otherwise.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // The bucket name comes from the parsed JSON, and the metadata from SdkParams
                    // is passed along with the callback.
                    NcStorage.getBucket(params.getString("bucketName"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // Runs whenever NcStorage completes, success or failure. The
                            // callbackId is forwarded unchanged so the Unity side gets back the id
                            // it supplied with the request.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    // Raised for malformed JSON or for a missing or mistyped key. The raw
                    // jsonParamsString and callbackId are included so the Unity caller can tell
                    // which request failed.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetBucket, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Needs both "bucketName" and "objectName"; if either is absent, the error path runs and
     * NcStorage is not called.
     */
    public static void getBucketObject(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcStorage.getBucketObject(params.getString("bucketName"), params.getString("objectName"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetBucketObject, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Unity sends a "bucketObjectNames" array whose entries use PascalCase keys. This method
     * rebuilds the array with the snake_case keys passed to NcStorage before making one batched
     * call.
     */
    public static void getMultipleBucketObjects(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    JSONArray unityBucketObjectNames = params.getJsonArray("bucketObjectNames");
                    JSONArray sdkBucketObjectNames = new JSONArray();
                    // Each entry is converted in order. For example,
                    // [{"BucketName":"b1","ObjectName":"o1"}] becomes
                    // [{"bucket_name":"b1","object_name":"o1"}]. An empty input array produces an
                    // empty array that is still sent. One entry with a missing key aborts the
                    // whole request through the JSON error path.
                    for(int i = 0; i < unityBucketObjectNames.length(); i++) {
                        JSONObject obj = unityBucketObjectNames.getJSONObject(i);
                        String bucketName = obj.getString("BucketName");
                        String objectName = obj.getString("ObjectName");
                        JSONObject tmp = new JSONObject();
                        tmp.put("bucket_name", bucketName);
                        tmp.put("object_name", objectName);
                        sdkBucketObjectNames.put(tmp);
                    }
                    // Called only after every entry has converted, so NcStorage never receives a
                    // partial list.
                    NcStorage.getMultipleBucketObjects(sdkBucketObjectNames, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetMultipleBucketObjects, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Unlike the batch call, "bucketObject" already uses snake_case keys: bucket_name, name and
     * value. The top-level "metadata" object is read separately and is distinct from
     * params.getMetaData().
     */
    public static void addBucketObject(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    JSONObject unityBucketObject = params.getJsonObject("bucketObject");
                    // All three getString reads and the metadata read happen before NcStorage is
                    // called, so any missing field stops the request.
                    NcStorage.addBucketObject(unityBucketObject.getString("bucket_name"),
                                              unityBucketObject.getString("name"),
                                              unityBucketObject.getString("value"),
                                              params.getJsonObject("metadata"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_AddBucketObject, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same bucketObject shape as addBucketObject. An integer "expirationSeconds" at the top level
     * takes the place of the metadata object.
     */
    public static void updateBucketObject(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    JSONObject unityBucketObject = params.getJsonObject("bucketObject");
                    // A non-numeric or absent expirationSeconds throws a JSONException here,
                    // before NcStorage.updateBucketObject runs.
                    NcStorage.updateBucketObject(unityBucketObject.getString("bucket_name"),
                                                 unityBucketObject.getString("name"),
                                                 unityBucketObject.getString("value"),
                                                 params.getInt("expirationSeconds"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_UpdateBucketObject, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Only bucket_name and name are read from bucketObject; any value field Unity sends is
     * ignored.
     */
    public static void removeBucketObject(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    JSONObject unityBucketObject = params.getJsonObject("bucketObject");
                    NcStorage.removeBucketObject(unityBucketObject.getString("bucket_name"),
                                                 unityBucketObject.getString("name"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_RemoveBucketObject, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads "name" and an optional-looking but required "metadata" object. If "metadata" is
     * missing and getJsonObject throws, the error path runs.
     */
    public static void addBucket(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    JSONObject metadata = params.getJsonObject("metadata");
                    NcStorage.addBucket(params.getString("name"), metadata, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_AddBucket, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Deletes by "name" only; no other parameters besides the SDK metadata are read.
     */
    public static void removeBucket(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcStorage.removeBucket(params.getString("name"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_RemoveBucket, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
