/*
 * Exposes NcUser operations to Unity in two styles. The getGameAccountId and getUserId calls with
 * a JSON string run synchronously on the calling thread and return a string through
 * UnityUtils.returnStringToUnity. If the JSON is bad they return an empty string after reporting
 * through printJsonErrorMessage. The asynchronous methods post to the current Unity activity's UI
 * thread, read their parameters with SdkParams, and call NcUser with a callback. That callback
 * sends the NcResult and callbackId back to the named Unity object and method, or sends an
 * INVALID_JSON_DATA error when parsing fails. A parameterless getUserId overload bypasses
 * SdkParams entirely.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcUser;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcUserUnity {
    /**
     * Tag passed to sendJsonErrorMessage by the asynchronous methods. The synchronous ones report
     * errors through printJsonErrorMessage, which does not take this tag.
     */
    private static final String TAG = NcUserUnity.class.getSimpleName();

    /**
     * Private constructor; the class only groups static bridge methods.
     */
    private NcUserUnity() {}

    /**
     * Runs directly on the caller's thread with no UI-thread hop, because the value is returned
     * rather than delivered by callback.
     */
    public static String getGameAccountId(String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            String gameAccountId = NcUser.getGameAccountId(params.getMetaData());
            return UnityUtils.returnStringToUnity(gameAccountId);
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcUser_GetGameAccountId, e);
            // An empty string is the only failure signal the Unity caller gets, so it cannot
            // distinguish bad JSON from an empty account id passed through returnStringToUnity.
            return "";
        }
    }

    /**
     * Same synchronous pattern as getGameAccountId, but for the user id.
     */
    public static String getUserId(String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            String userId = NcUser.getUserId(params.getMetaData());
            return UnityUtils.returnStringToUnity(userId);
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcUser_GetUserId, e);
            return "";
        }
    }

    public static void getMyProfile(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcUser.getMyProfile(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_GetMyProfile, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads "imageType", "imageKey" and an "extraData" map from the JSON root. A missing string
     * key sends the NcUser_SetMyProfileImage error to Unity.
     */
    public static void setMyProfileImage(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams rootParam = new SdkParams(jsonParamsString);
                    NcUser.setMyProfileImage(rootParam.getString("imageType"), rootParam.getString("imageKey"), rootParam.getObjectMap("extraData"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, rootParam.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_SetMyProfileImage, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Fetches another account's image by "gameAccountId", with "extraData" read through
     * getObjectMap in the same way as setMyProfileImage.
     */
    public static void getProfileImage(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams rootParam = new SdkParams(jsonParamsString);
                    NcUser.getProfileImage(rootParam.getString("gameAccountId"), rootParam.getObjectMap("extraData"),  new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, rootParam.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_GetProfileImage, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Overload with no parameters: it calls NcUser.getUserId() with no metadata, never touches
     * SdkParams, and returns NcUser's value as-is rather than through returnStringToUnity.
     */
    public static String getUserId() {
        return NcUser.getUserId();
    }

    /**
     * Requires a "gameCode" string; the account list reaches Unity only through the callback.
     */
    public static void getAccountsByGameCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcUser.getAccountsByGameCode(params.getString("gameCode"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_GetAccountsByGameCode, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Sends the "image" string and the "extraData" map to NcUser. If either read throws a
     * JSONException, no upload starts.
     */
    public static void uploadMyProfileImage(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcUser.uploadMyProfileImage(params.getString("image"), params.getObjectMap("extraData"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_UploadMyProfileImage, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads only "extraData" from the JSON; the image to remove is not named in the parameters.
     */
    public static void removeMyProfileImage(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcUser.removeMyProfileImage(params.getObjectMap("extraData"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_RemoveMyProfileImage, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Takes no keys of its own beyond the SDK metadata. Malformed JSON still produces the
     * NcUser_GetAccountInfo error.
     */
    public static void getAccountInfo(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcUser.getAccountInfo(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_GetAccountInfo, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
