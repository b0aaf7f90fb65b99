/*
 * Tests the login types that sign-in modules serve. SignInModules.register puts these modules into
 * InternalCallbackHelper under their module callback ids. setUp sets the environment's api_url and
 * sign_up_policy_url to the local test server, initializes the SDK and registers the modules.
 * tearDown unregisters both module ids so that no later test starts with them. call goes through
 * SdkTestSupport.call and returns the reply JSON, while the sign-up test uses the async form with
 * an explicit callback id because it has to drive the sign-up page by hand.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.InternalCallbackHelper.CallbackId;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcPlatformSdkUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google and Beanfun login through their sign-in modules (the stand-ins), and logoutAll's module sign-outs. */
@RunWith(RobolectricTestRunner.class)
public class AuthModuleLoginTest {
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start();
        // The environment is set between start and initialize, so the sign-up policy URL points at
        // the test server.
        NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject().put("api_url", sdk.api)
                .put("sign_up_policy_url", sdk.api + "/signup/proc")));
        sdk.initialize();
        SignInModules.register();
    }

    @After
    public void tearDown() {
        InternalCallbackHelper.unregisterCallback(CallbackId.MODULE_GOOGLE_AUTH);
        InternalCallbackHelper.unregisterCallback(CallbackId.MODULE_BEANFUN_AUTH);
        sdk.stop();
    }

    private JSONObject call(String method, Object... params) throws Exception {
        return sdk.call(NcAuthUnity.class, method, params);
    }

    @Test
    public void googleLoginReachesTheAccountLinkedToTheSignedInGoogleAccount() throws Exception {
        // A guest account is linked to Google and then logged out. The later Google login must
        // reach that same game account and record "google" as the last login type.
        String account = call("login", "loginType", "guest").getJSONObject("data").getString("game_account_id");
        assertEquals("google", call("linkExternalAccount", "loginType", "google").getJSONObject("data").getString("login_type"));
        call("logout");

        assertEquals(account, call("login", "loginType", "google").getJSONObject("data").getString("game_account_id"));
        assertEquals("google", NcAuthUnity.getLastLoggedInLoginType(params()));
    }

    @Test
    public void beanfunLoginOfANewAccountSignsUpFirst() throws Exception {
        // The async form is used because this login stops at sign-up, and the reply under id "0"
        // arrives only after SIGN_UP is answered.
        NcAuthUnity.login("o", "m", "0", params("loginType", "gamania"));
        String signUp = null;
        // Polls for up to five seconds, idling the main looper, until an activity start appears,
        // then reads the sign-up URL from its fragment_arguments bundle. If none appears, signUp
        // stays null and building the URL below fails.
        for (long end = System.currentTimeMillis() + 5000; signUp == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
            signUp = started == null ? null : started.getBundleExtra("fragment_arguments").getString("extra_key_custom_url");
        }
        // the sign-up page's part: the user's name sent, its redirect answered as the web view does
        HttpURLConnection page = (HttpURLConnection) new URL(signUp + "&login_name=bob").openConnection();
        // Redirects are not followed, so the Location header can be read. Its login_token becomes
        // the success value passed to the SIGN_UP callback.
        page.setInstanceFollowRedirects(false);
        String token = Uri.parse(page.getHeaderField("Location")).getQueryParameter("login_token");
        InternalCallbackHelper.executeCallback(CallbackId.SIGN_UP, true, token);

        JSONObject data = reply("0").getJSONObject("data");
        assertEquals("bob", data.getString("login_name"));
        assertEquals("gamania", NcAuthUnity.getLastLoggedInLoginType(params()));
        call("logout");
        // A second login of the same type reaches the account created at sign-up without another
        // sign-up.
        assertEquals(data.getString("game_account_id"), call("login", "loginType", "gamania").getJSONObject("data").getString("game_account_id"));
    }

    @Test
    public void logoutAllSignsOutOfTheModules() throws Exception {
        List<Object> actions = new ArrayList<>();
        // Wraps each registered module so that the first argument of each call is recorded before
        // the original module handles it. add always returns true, so the ternary always
        // delegates.
        for (CallbackId id : new CallbackId[]{CallbackId.MODULE_GOOGLE_AUTH, CallbackId.MODULE_BEANFUN_AUTH}) {
            InternalCallback module = InternalCallbackHelper.getCallback(id);
            InternalCallbackHelper.registerCallback(id, args -> actions.add(args[0]) ? module.callback(args) : null);
        }

        assertTrue(call("logoutAll").has("data"));
        // The recorded first arguments are compared as a list, so both their order and their count
        // matter.
        assertEquals(Arrays.asList(20002, 20007, 30002), actions);
    }

    @Test
    public void withoutItsModuleALoginTypeIsNotInitialised() throws Exception {
        // With both modules unregistered, either module login type answers NOT_INITIALIZED, yet
        // logoutAll still answers with data.
        InternalCallbackHelper.unregisterCallback(CallbackId.MODULE_GOOGLE_AUTH);
        InternalCallbackHelper.unregisterCallback(CallbackId.MODULE_BEANFUN_AUTH);
        for (String type : new String[]{"google", "gamania"}) {
            JSONObject error = call("login", "loginType", type).getJSONObject("error");
            assertEquals(NcError.Error.NOT_INITIALIZED.getErrorCode(), error.getInt("error"));
        }
        assertTrue(call("logoutAll").has("data"));
    }
}
