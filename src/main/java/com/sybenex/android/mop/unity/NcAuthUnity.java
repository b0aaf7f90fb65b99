/*
 * Exposes the auth calls of NcAuth to a Unity game as static entry points that take a Unity object
 * name, a callback method name, a request id and a JSON parameter string. Most entry points post a
 * Runnable to the UI thread of UnityPlayer.currentActivity. There they parse the JSON with
 * SdkParams, read the keys that call needs plus the metadata map, and call NcAuth with an
 * NcCallback that relays the NcResult to Unity through UnityUtils.sendMessage. When a
 * JSONException is caught, the same Unity object and callback instead get an INVALID_JSON_DATA
 * error from UnityUtils.sendJsonErrorMessage, tagged with a per-call NcDomain value and the raw
 * JSON. getLastLoggedInLoginType and removeGuestToken run on the calling thread and return their
 * value, and unlinkExternalAccount calls NcAuth on the calling thread while still replying through
 * the callback.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcAuth;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Unity bridge for the MOP auth service.
 * <p>Each asynchronous method parses its JSON parameters, calls the matching
 * {@link NcAuth} method and sends the result to the given Unity object and callback.</p>
 */
public class NcAuthUnity {
	/**
	 * Log tag passed as the first argument to every sendJsonErrorMessage call in this class; the
	 * two value-returning methods report errors through printJsonErrorMessage and do not use it.
	 */
	private static final String TAG = "NcAuthUnity";
	
    /** Private to avoid instance */
    private NcAuthUnity() {
    	/** Intentionally empty  */
    }
	
	/**
	 * Requests an authentication token for the app given as "targetAppId".
	 * 
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#getAuthnToken(String, com.sybenex.android.mop.NcCallback, java.util.Map)}</p>
	 */
	public static void getAuthnToken(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Parsing happens inside the posted Runnable, so this method returns before the JSON is
        // read, and even a malformed string is reported later through the Unity callback rather
        // than to the caller. The parameters are final so the anonymous Runnable and NcCallback
        // can capture them.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A JSONException raised while building SdkParams or reading "targetAppId"
                    // jumps to the catch before NcAuth is reached, so no token request is made for
                    // bad input.
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Java evaluates these arguments left to right, so "targetAppId" is read
                    // before the callback is built and before getMetaData runs.
                    NcAuth.getAuthnToken(
                            params.getString("targetAppId"),
                            new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            // The object name, callback name and callbackId here are the same ones
                            // the catch branch uses, so Unity receives both the NcResult and the
                            // bad-JSON error on one callback method, each carrying the request's
                            // id.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    // The NcDomain value identifies which entry point failed, and the unparsed
                    // jsonParamsString is handed over as well, together with the same callbackId
                    // as the success path.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_GetAuthnToken, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	/**
	 * Verifies the current session.
     *
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#verifySession}</p>
	 */
	public static void verifySession(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Only the metadata map is read from the JSON here, but the whole string must still parse,
        // because SdkParams is built from it before getMetaData can be called.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcAuth.verifySession(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_VerifySession, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	/**
	 * Logs out.
     *
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#logout}</p>
	 */
	public static void logout(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Unlike logoutAll, this call gives NcAuth no Activity, so it has no current-activity
        // argument to read inside the Runnable.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcAuth.logout(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    // Tagged NcAuth_Logout, a different domain from the NcAuth_LogoutAll used by
                    // logoutAll, which keeps the two apart in the error reply.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_Logout, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	/**
	 * Moves the game account id using the transfer code given as "transferCode".
     * 
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#moveGameAccountIdByTransferCode}</p>
	 */
	public static void moveGameAccountIdByTransferCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final
            String jsonParamsString) {
        // The parameter list wraps across two lines, but the signature has the same four strings
        // as every other async entry point, so the Unity side can call all of them in one way.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // "transferCode" is read inline as the first argument, so if reading it
                    // throws, neither the NcCallback nor getMetaData is reached.
                    NcAuth.moveGameAccountIdByTransferCode(params.getString("transferCode"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    // The error reply for this entry point carries
                    // NcAuth_MoveGameAccountIdByTransferCode, so a bad payload here is reported
                    // under the move call and not under the info lookup that reads the same key.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_MoveGameAccountIdByTransferCode, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
	}
	
	/**
	 * Gets the game account info for the transfer code given as "transferCode".
	 * 
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#getGameAccountInfoByTransferCode}</p>
	 */
	public static void getGameAccountInfoByTransferCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final
            String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Reads the same "transferCode" key as moveGameAccountIdByTransferCode, so one
                    // payload shape serves both the lookup and the move.
                    NcAuth.getGameAccountInfoByTransferCode(params.getString("transferCode"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_GetGameAccountInfoByTransferCode, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
	}
	
	
	/**
	 * Creates a transfer code.
	 * 
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#createTransferCode}</p>
     */
	public static void createTransferCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Takes no call-specific key, and this method returns nothing, so whatever NcAuth produces
        // for the new transfer code reaches Unity only inside the NcResult passed to sendMessage.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Metadata is the only value taken from the JSON; the NcCallback is the sole
                    // route back to Unity.
                    NcAuth.createTransferCode(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_CreateTransferCode, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	
	/**
	 * Gets the movable state of the game account id.
	 * 
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#getGameAccountIdMovableState}</p>
	 */
	public static void getGameAccountIdMovableState(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Same UI-thread hop and reply path as createTransferCode; the movable state reaches Unity
        // only through the NcResult.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcAuth.getGameAccountIdMovableState(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_GetGameAccountIdMovableState, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	
	/**
	 * Gets the login type that was used last.
     *
	 * @return the login type from {@link com.sybenex.android.mop.NcAuth#getLastLoggedInLoginType},
	 *         or an empty string if the parameters are not valid JSON
	 */
	public static String getLastLoggedInLoginType(final String jsonParamsString) {
        // Runs directly on the caller's thread with no runOnUiThread, because the value must come
        // back as this method's return value and a posted Runnable could not supply it.
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            // The NcAuth value passes through UnityUtils.returnStringToUnity before it is returned
            // to the Unity caller.
            return UnityUtils.returnStringToUnity(NcAuth.getLastLoggedInLoginType(params.getMetaData()));
        } catch (JSONException jsonParseException) {
            // No Unity message is sent on failure, because this method has no object or callback
            // name; the printed error and the fallback return are the only trace of bad input.
            UnityUtils.printJsonErrorMessage(NcDomain.NcAuth_GetLastLoggedInLoginType, jsonParseException);
            return "";
        }
	}
	
	/**
	 * Shows the login dialog with the given login types.
	 * 
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#showLogin(android.app.Activity, java.util.List, boolean, boolean, com.sybenex.android.mop.NcCallback, java.util.Map)}</p>
	 */
	public static void showLogin(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Shows UI, so the Runnable posted to the activity's UI thread is where the dialog call is
        // made.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Reads "cancelable", then "handleable", then "loginTypes"; a JSONException
                    // from any of them stops the remaining reads, and the dialog is not shown.
                    boolean cancelable = params.getBoolean("cancelable");
                    boolean handleable = params.getBoolean("handleable");
                    List<String> loginTypes = params.getStringList("loginTypes");

                    // The activity is read at run time inside the Runnable and passed as the host.
                    // The argument order is loginTypes, cancelable, handleable, which differs from
                    // the order they were read, and the two booleans must not be swapped.
                    NcAuth.showLogin(UnityPlayer.currentActivity, loginTypes, cancelable, handleable, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_ShowLogin, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	/**
	 * Removes the stored guest token.
 	 *
	 * @return the result of {@link com.sybenex.android.mop.NcAuth#removeGuestToken},
	 *         or false if the parameters are not valid JSON
	 */
	public static boolean removeGuestToken(final String jsonParamsString) {
        // Synchronous like getLastLoggedInLoginType: parsing and the NcAuth call both happen on
        // the caller's thread before the method returns.
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            // The boolean from NcAuth is returned unchanged.
            return NcAuth.removeGuestToken(params.getMetaData());
        } catch (JSONException jsonParseException) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcAuth_LoginViaGuest, jsonParseException);
            // A false return therefore covers both a false result from NcAuth and unparseable
            // JSON; only the printed message tells the two apart.
            return false;
        }
	}
	
	/**
	 * Logs in for an account transfer with the login type given as "targetLoginType".
	 *
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#loginForTransferAccount}</p>
	 */
	public static void loginForTransferAccount(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Needs an Activity, so the call is made on the UI thread with UnityPlayer.currentActivity
        // read inside the Runnable.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // The key is "targetLoginType", not the "loginType" used by login and
                    // linkExternalAccount, so payloads built for those calls will not fit here.
                    String targetLoginType = params.getString("targetLoginType");
                    NcAuth.loginForTransferAccount(UnityPlayer.currentActivity, targetLoginType, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    // Bad JSON is reported under NcAuth_LoginForTransferAccount, distinct from the
                    // domain used by loginByTransferAccountSession.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LoginForTransferAccount, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	
	/**
	 * Transfers the account to the game account id given as "targetGameAccountId".
	 *
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#transferAccount}</p>
	 */
	public static void transferAccount(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // "targetGameAccountId" is the same key mergeAccount reads; no Activity is
                    // passed, only the id, the callback and the metadata.
                    NcAuth.transferAccount(params.getString("targetGameAccountId"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_TransferAccount, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	/**
	 * Logs in with the account transfer session.
	 *
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#loginByTransferAccountSession}</p>
	 */
	public static void loginByTransferAccountSession(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Only metadata comes from the JSON; unlike loginForTransferAccount, no login
                    // type and no Activity are passed.
                    NcAuth.loginByTransferAccountSession(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LoginByTransferAccountSession, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	/**
	 * Logs in to MOP with a login type.
     *
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#login(android.app.Activity, String, com.sybenex.android.mop.NcCallback, java.util.Map)}</p>
	 */
	public static void login(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Reads "loginType", the same key name linkExternalAccount and
                    // unlinkExternalAccount use, then hands the current activity and that value to
                    // NcAuth on the UI thread.
                    String loginType = params.getString("loginType");
                    NcAuth.login(UnityPlayer.currentActivity, loginType, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    // The error path reuses callbackId so Unity can match the INVALID_JSON_DATA
                    // reply to this login request like any NcResult.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_Login, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	/**
	 * Logs out of MOP.
	 * 
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#logoutAll(android.app.Activity, com.sybenex.android.mop.NcCallback, java.util.Map)}</p>
	 */
	public static void logoutAll(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Unlike logout, this variant passes the current activity to NcAuth, read at
                    // run time inside the Runnable.
                    NcAuth.logoutAll(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LogoutAll, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	/**
	 * Shows the simple login view with the given login types.
	 * 
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#showSimpleLogin(android.app.Activity, java.util.List, boolean, boolean, com.sybenex.android.mop.NcCallback, java.util.Map)}</p>
	 */
	public static void showSimpleLogin(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Reads the same three keys in the same order as showLogin and passes them to
                    // NcAuth in the same argument order, so one payload shape fits both; only the
                    // NcAuth method and the error domain differ.
                    boolean cancelable = params.getBoolean("cancelable");
                    boolean handleable = params.getBoolean("handleable");
                    List<String> loginTypes = params.getStringList("loginTypes");
                    NcAuth.showSimpleLogin(UnityPlayer.currentActivity, loginTypes, cancelable, handleable, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_ShowSimpleLogin, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	/**
	 * Pings the server.
     *
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#ping(com.sybenex.android.mop.NcCallback, java.util.Map)}</p>
	 */
	public static void ping(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Only the metadata map is taken from the JSON; any reply from NcAuth is
                    // relayed as an NcResult like the other calls.
                    NcAuth.ping(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_Ping, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	
	/**
	 * Logs in to MOP with an authentication token.
	 * 
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#loginByAuthnToken(android.app.Activity, String, com.sybenex.android.mop.NcCallback, java.util.Map)}</p>
	 */
	public static void loginByAuthnToken(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // The token is read from "authnToken" before the call; a JSONException from
                    // that read skips the login.
                    String authnToken = params.getString("authnToken");
                    NcAuth.loginByAuthnToken(UnityPlayer.currentActivity, authnToken, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LoginByAuthnToken, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}
	/**
	 * Logs in by authentication token and auth provider code, for development.
	 *
	 * <p>Result is sent to Unity - {@link com.sybenex.android.mop.NcAuth#loginByAuthnTokenForDev(android.app.Activity, String, String, com.sybenex.android.mop.NcCallback, java.util.Map)}</p>
	 */
	public static void loginByAuthnTokenForDev(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // The two strings are read as token first, then provider code.
                    String authnToken = params.getString("authnToken");
                    String authProviderCode = params.getString("authProviderCode");

                    // NcAuth takes the provider code before the token, the reverse of the read
                    // order above; both are Strings, so swapping them would still compile but send
                    // each value in the other's place.
                    NcAuth.loginByAuthnTokenForDev(UnityPlayer.currentActivity, authProviderCode, authnToken, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LoginByAuthnTokenForDev, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
	}

    /**
     * Shows the pin code view for account merging, with the map given as "options".
     *
     * <p>Result is sent to Unity - {@link NcAuth#showPinCodeForAccountMerging(android.app.Activity, Map, NcCallback, Map)}</p>
     */
    public static void showPinCodeForAccountMerging(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // "options" is read as a map of string keys to arbitrary values through
                    // getObjectMap and passed as the second argument, after the activity.
                    Map<String, Object> options =  params.getObjectMap("options");

                    NcAuth.showPinCodeForAccountMerging(UnityPlayer.currentActivity, options, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_ShowPinCodeForAccountMerging, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Shows the pin code input view for account merging, with the map given as "options".
     *
     * <p>Result is sent to Unity - {@link NcAuth#showPinCodeInputForAccountMerging(android.app.Activity, Map, NcCallback, Map)}</p>
     */
    public static void showPinCodeInputForAccountMerging(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Same "options" key and the same map type as showPinCodeForAccountMerging;
                    // the two differ only in the NcAuth method called and the error domain.
                    Map<String, Object> options =  params.getObjectMap("options");

                    NcAuth.showPinCodeInputForAccountMerging(UnityPlayer.currentActivity, options, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_ShowPinCodeInputForAccountMerging, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Merges the account with the game account id given as "targetGameAccountId".
     *
     * <p>Result is sent to Unity - {@link NcAuth#mergeAccount(String, NcCallback, Map)}</p>
     */
    public static void mergeAccount(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // No Activity is needed; "targetGameAccountId" is read inline, so a failed
                    // read stops the call before the callback and metadata are evaluated.
                    NcAuth.mergeAccount(params.getString("targetGameAccountId"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_MergeAccount, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Links an external account of the login type given as "loginType".
     *
     * <p>Result is sent to Unity - {@link NcAuth#linkExternalAccount(android.app.Activity, String, NcCallback, Map)}</p>
     */
    public static void linkExternalAccount(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // The local variable's name differs from its key: the JSON field is
                    // "loginType".
                    String externalAccountLoginType = params.getString("loginType");
                    NcAuth.linkExternalAccount(UnityPlayer.currentActivity, externalAccountLoginType, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException jsonParseException) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LinkExternalAccount, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Unlinks the external account of the login type given as "loginType".
     * <p>Runs on the calling thread.</p>
     *
     * <p>Result is sent to Unity - {@link NcAuth#unlinkExternalAccount(String, NcCallback, Map)}</p>
     */
    public static void unlinkExternalAccount(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // No runOnUiThread here: parsing, the NcAuth call and any JSON error reply all happen on
        // the caller's thread before this method returns.
        try {
            SdkParams params = new SdkParams(jsonParamsString);

            String externalAccountLoginType = params.getString("loginType");
            // No Activity is passed, and the same "loginType" key that linkExternalAccount reads
            // selects the account to unlink.
            NcAuth.unlinkExternalAccount(externalAccountLoginType, new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                }
            }, params.getMetaData());
        } catch (JSONException jsonParseException) {
            // This error reply is sent synchronously from the caller's thread, unlike the async
            // entry points, which send theirs from inside the UI-thread Runnable.
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_UnlinkExternalAccount, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }
}
