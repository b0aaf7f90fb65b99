/*
 * Stand-in for the Google and Beanfun sign-in modules, which are outside the project (sign-in
 * services that a host app bundles and registers as InternalCallbackHelper MODULE_GOOGLE_AUTH and
 * MODULE_BEANFUN_AUTH). register() registers both (and the Google module's Play Games and YouTube reward entries), as such a host does at start. Each action is
 * printed ("= google sign-in 20002") as it reaches a module.
 * Each signs in the stand-in device's one account of its service, without UI. The service's token
 * (Google id token, Beanfun access token) is an unsigned JWT whose "sub" names that account: the
 * API server stand-in reads it there, as the platform server would have the service verify it.
 * The actions, as AuthManager and AuthManagerNew call them:
 *   Google  20001 (activity, LoginData, NcCallback, behaviour, MetaData) sign in and log in
 *           20002 (activity, NcCallback or null, MetaData) sign out
 *           20005 (activity, NcCallback, behaviour, MetaData) sign in -> {google_id_token}
 *           20006 (activity, NcCallback, MetaData) -> {authn_token} of the signed-in account
 *           20007 (activity, NcCallback or null, MetaData) Play Games sign-out
 *   Beanfun 30001 (activity, LoginData, NcCallback, behaviour, MetaData) sign in and log in
 *           30002 (NcCallback, MetaData) sign out
 *           30003 (activity, NcCallback, behaviour, MetaData) sign in -> {beanfun_access_token}
 *           30004 (NcCallback, MetaData) -> {authn_token} of the signed-in account
 * The authn token is the service token wrapped as AuthManager wraps it: Base64("id_token=" + id
 * token) for Google, Base64("token=" + access token) for Beanfun. Logging in creates the platform
 * session through AuthManager.login with the service's login type (hence the SDK's package): the
 * public NcAuth.loginByAuthnTokenForDev would store the login type "unknown".
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.util.Base64;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class SignInModules {
    /** The stand-in device's one account of each service. */
    private static final String GOOGLE_ACCOUNT = "google-" + UUID.randomUUID();
    private static final String BEANFUN_ACCOUNT = "beanfun-" + UUID.randomUUID();
    /** The signed-in account's service token, null when signed out. */
    private static String googleIdToken;
    private static String beanfunAccessToken;

    private SignInModules() {
    }

    public static void register() {
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH, SignInModules::google);
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH, SignInModules::beanfun);
        registerPlayGames();
        registerYoutubeReward();
    }

    private static Object google(Object... args) {
        int action = (int) args[0];
        System.out.println("= google sign-in " + action);
        // Sign-in always succeeds with the same account, while real Google Sign-In can be
        // cancelled by the user or fail.
        if (action == 20001 || action == 20005) {
            googleIdToken = token(GOOGLE_ACCOUNT);
        } else if (action == 20002) {
            googleIdToken = null;
        } else if (action == 20007) {
            playGamesToken = null;
        }
        String authnToken = googleIdToken == null ? null : wrap("id_token=" + googleIdToken);
        switch (action) {
            case 20001:
                logIn(args, authnToken, NcLoginType.Google);
                break;
            case 20005:
                answer(args[2], (MetaData) args[4], "google_id_token", googleIdToken);
                break;
            case 20006:
                answer(args[2], (MetaData) args[3], "authn_token", authnToken);
                break;
            case 20002:
            case 20007:
                answer(args[2], (MetaData) args[3], null, null);
                break;
        }
        return null;
    }

    private static Object beanfun(Object... args) {
        int action = (int) args[0];
        System.out.println("= beanfun sign-in " + action);
        if (action == 30001 || action == 30003) {
            beanfunAccessToken = token(BEANFUN_ACCOUNT);
        } else if (action == 30002) {
            beanfunAccessToken = null;
        }
        String authnToken = beanfunAccessToken == null ? null : wrap("token=" + beanfunAccessToken);
        switch (action) {
            case 30001:
                logIn(args, authnToken, NcLoginType.Beanfun);
                break;
            case 30003:
                answer(args[2], (MetaData) args[4], "beanfun_access_token", beanfunAccessToken);
                break;
            case 30004:
                answer(args[1], (MetaData) args[2], "authn_token", authnToken);
                break;
            case 30002:
                answer(args[1], (MetaData) args[2], null, null);
                break;
        }
        return null;
    }

    // Play Games: the one-shot entries GOOGLE_PLAY_GAME_LOGIN_CHECK and GOOGLE_PLAY_GAME_GET_TOKEN,
    // each (activity, NcCallback, MetaData). A lookup consumes an entry, so each call re-arms them.
    // LOGIN_CHECK answers {is_login}; GET_TOKEN signs the device's one Play Games player in and answers
    // {authn_token} = Base64("server_auth_code=" + token). Google action 20007 signs the player out.
    private static final String PLAY_GAMES_ACCOUNT = "playgames-" + UUID.randomUUID();
    private static String playGamesToken;

    private static void registerPlayGames() {
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK, SignInModules::playGameLoginCheck);
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN, SignInModules::playGameGetToken);
    }

    private static Object playGameLoginCheck(Object... args) {
        System.out.println("= play games login check");
        registerPlayGames();
        NcJSONObject data = new NcJSONObject();
        data.put("is_login", playGamesToken != null);
        ((NcCallback) args[1]).onCompleted(NcResultBuilder.buildSuccess(data));
        return null;
    }

    private static Object playGameGetToken(Object... args) {
        System.out.println("= play games get token");
        registerPlayGames();
        // A real Play Games server auth code is a one-time OAuth code exchanged at Google's token
        // endpoint, not a JWT naming the player.
        playGamesToken = token(PLAY_GAMES_ACCOUNT);
        answer(args[1], (MetaData) args[2], "authn_token", wrap("server_auth_code=" + playGamesToken));
        return null;
    }

    // YouTube reward: the permanent entries GOOGLE_DELIVER_YOUTUBE_REWARD (activity,
    // InternalCallback): the device's Google account earns a reward, answered (true, {youtube_reward_token})
    // and kept pending; GOOGLE_DELIVER_YOUTUBE_REWARD_RESULT (delivered, delivery or error): the module
    // learns the server's delivery, and a delivered reward is no longer pending.
    private static final java.util.Set<String> pendingYoutubeRewards = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static void registerYoutubeReward() {
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_DELIVER_YOUTUBE_REWARD, SignInModules::youtubeReward);
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_DELIVER_YOUTUBE_REWARD_RESULT, SignInModules::youtubeRewardResult);
    }

    private static Object youtubeReward(Object... args) {
        String token = wrap(GOOGLE_ACCOUNT + ":" + UUID.randomUUID());
        System.out.println("= google youtube reward " + token);
        pendingYoutubeRewards.add(token);
        NcJSONObject reward = new NcJSONObject();
        reward.put("youtube_reward_token", token);
        return ((com.sybenex.android.mop.internal.InternalCallback) args[1]).callback(true, reward);
    }

    private static Object youtubeRewardResult(Object... args) {
        System.out.println("= google youtube reward delivered: " + args[0] + " " + args[1]);
        if ((boolean) args[0]) {
            pendingYoutubeRewards.remove(((JSONObject) args[1]).optString("youtube_reward_token"));
        }
        return null;
    }

    /** (action, activity, LoginData, NcCallback, behaviour, MetaData): the platform session of the signed-in account. */
    private static void logIn(Object[] args, String authnToken, NcLoginType type) {
        AuthManager.get().login((Activity) args[1], authnToken, type,
                new AuthManager.LoginSessionListener((NcCallback) args[3], (LoginData) args[2], (MetaData) args[5]));
    }

    /** Success with {key: value} (no data when key is null); not signed in when the value is missing. */
    private static void answer(Object callback, MetaData md, String key, String value) {
        if (callback == null) {
            return;
        }
        NcJSONObject data = new NcJSONObject();
        if (key != null) {
            data.put(key, value);
        }
        ((NcCallback) callback).onCompleted(key != null && value == null
                ? NcResultBuilder.buildError(MetaData.get(md).getApiDomain(), NcError.Error.NEED_ANOTHER_LOGIN, "not signed in")
                : NcResultBuilder.buildSuccess(data));
    }

    /** An unsigned JWT naming the account. */
    private static String token(String account) {
        try {
            String claims = new JSONObject().put("sub", account).put("iat", System.currentTimeMillis() / 1000).toString();
            // Google's real ID tokens are signed JWTs with iss, aud and exp claims; these carry
            // only sub and iat and no signature.
            return wrapUrl("{\"alg\":\"none\"}") + "." + wrapUrl(claims) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String wrap(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String wrapUrl(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
