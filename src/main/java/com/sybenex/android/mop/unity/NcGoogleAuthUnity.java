/*
 * Routes Google Play Games sign-in operations from Unity to the SDK's NcGoogleAuth: login, logout,
 * a login-state query and an authentication token fetch. All four share one shape. Each posts to
 * the activity's UI thread, parses the JSON parameters into SdkParams, and calls the SDK with the
 * current activity, a completion callback and the metadata. The NcResult is relayed to the named
 * Unity object and callback with the caller's callbackId. No other fields are read, and a parse
 * failure skips the SDK call and answers the same callback with INVALID_JSON_DATA under the
 * method's own domain.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcGoogleAuth;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcGoogleAuthUnity {
    private static final String TAG = NcGoogleAuthUnity.class.getSimpleName();

    /**
     * Both the login result and any JSON failure arrive on unityCallbackName, tagged with
     * callbackId.
     */
    public static void loginGooglePlayGame(final String unityObjectName,
                                           final String unityCallbackName,
                                           final String callbackId,
                                           final String jsonParamsString) {
        // UnityPlayer.currentActivity is read inside run, so the activity passed to the SDK is the
        // one current when the block executes, not when this method was called.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    NcGoogleAuth.loginGooglePlayGame(
                            UnityPlayer.currentActivity,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    // callbackId is captured from the outer arguments and sent
                                    // back unchanged, so replies to several pending calls on one
                                    // callback name can be told apart.
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcGoogleAuth_LoginGooglePlayGame,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Logout follows the login path; only the SDK method and the error domain change.
     */
    public static void logoutGooglePlayGame(final String unityObjectName,
                                            final String unityCallbackName,
                                            final String callbackId,
                                            final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    NcGoogleAuth.logoutGooglePlayGame(
                            UnityPlayer.currentActivity,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcGoogleAuth_LogoutGooglePlayGame,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * The login state is delivered through the SDK callback rather than returned, unlike the
     * synchronous getConfigurationServerUrl.
     */
    public static void getGooglePlayGameLoginState(final String unityObjectName,
                                                   final String unityCallbackName,
                                                   final String callbackId,
                                                   final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    NcGoogleAuth.getGooglePlayGameLoginState(
                            UnityPlayer.currentActivity,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcGoogleAuth_GetGooglePlayGameLoginState,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Retrieving the token also needs the activity, and the outcome reaches Unity only through the
     * NcResult sent to the callback.
     */
    public static void getGooglePlayGameAuthnToken(final String unityObjectName,
                                                   final String unityCallbackName,
                                                   final String callbackId,
                                                   final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    NcGoogleAuth.getGooglePlayGameAuthnToken(
                            UnityPlayer.currentActivity,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Each method uses its own NcDomain constant here, so a copied method must
                    // change it or its errors will be reported under another operation.
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcGoogleAuth_GetGooglePlayGameAuthnToken,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }
}
