/*
 * Tests login through web pages. setUp points all five URL keys at the test server, so platform,
 * third-party and sign-up pages are all served locally. A NcAuthUnity call starts a host activity,
 * and host catches that intent and builds the activity with Robolectric. page reads the URL the
 * host loaded, and fill acts as the user: it appends form fields, fetches the page without
 * following redirects, and hands the redirect back either to the host's WebViewClient or, for a
 * custom tab host, as a new ACTION_VIEW intent. Replies then arrive under the callback ids passed
 * to the login or link call.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcPlatformSdkUnity;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import apiserver.PlatformApiServer;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login through the login web pages (platform, third-party, sign-up) and linking external accounts. */
@RunWith(RobolectricTestRunner.class)
public class AuthWebLoginTest {
    private SdkTestSupport sdk;
    /**
     * Captured after initialize. The SDK starts its host activities from this activity, so host
     * reads started intents from it.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start();
        JSONObject env = new JSONObject();
        for (String key : new String[]{"api_url", "login_api_url", "login_web_url", "thirdparty_auth_web_url", "sign_up_policy_url"}) {
            env.put(key, sdk.api);
        }
        NcPlatformSdkUnity.setEnvironment(params("environment", env));
        sdk.initialize();
        activity = UnityPlayer.currentActivity;
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** The SDK's host activity started last, shown (bounded wait). */
    private ActivityController<? extends Activity> host() throws Exception {
        Intent intent = null;
        // Idles and polls for up to five seconds. getNextStartedActivity consumes the intent, so
        // each host call takes the next start in order.
        for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(intent);
        // The class named in the intent's component is loaded by name and driven through setup, so
        // the host runs its create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** The page the host shows: its web view's, or the browser's that its custom tab opened. */
    private static String page(Activity host) {
        // A host without a "webview" view is taken to be a custom tab host, so the URL comes from
        // the browser intent it started. Reading that intent consumes it.
        WebView web = host.findViewById(ResourceUtils.getIdResId(host, "webview"));
        return web != null ? shadowOf(web).getLastLoadedUrl() : shadowOf(host).getNextStartedActivity().getDataString();
    }

    /** The user fills the shown page's form (name, value, ...); its redirect comes back to the SDK. */
    private void fill(String... fields) throws Exception {
        ActivityController<? extends Activity> host = host();
        Uri.Builder form = Uri.parse(page(host.get())).buildUpon();
        // fields holds name and value pairs, so an odd count throws on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            form.appendQueryParameter(fields[i], fields[i + 1]);
        }
        HttpURLConnection http = (HttpURLConnection) new URL(form.build().toString()).openConnection();
        // The redirect is not followed so that its Location, the URL the SDK expects back, can be
        // handed to the host.
        http.setInstanceFollowRedirects(false);
        String location = http.getHeaderField("Location");
        WebView web = host.get().findViewById(ResourceUtils.getIdResId(host.get(), "webview"));
        if (web != null) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        } else {
            host.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
        }
    }

    @Test
    public void loginPageLogsIn() throws Exception {
        NcAuthUnity.login("o", "m", "1", params("loginType", "np_email"));
        // The ad_push_enable value sent in the form ends up as PushManager's ad push value.
        fill("login_name", "alice@example.com", "ad_push_enable", "Y");
        JSONObject data = reply("1").getJSONObject("data");
        assertEquals("alice@example.com", data.getString("login_name"));
        assertEquals("alice@example.com", data.getString("user_name"));
        assertEquals("Y", PushManager.get().getAdPushValue());
    }

    @Test
    public void thirdPartyLoginThroughCustomTabAndWebView() throws Exception {
        // The session and both links are created first, so that both third-party accounts resolve
        // to account-1.
        sdk.server.issueSession("user-1", "account-1");
        sdk.server.linkExternalAccount("user-1", "facebook", "fb-1");
        sdk.server.linkExternalAccount("user-1", "steam", "st-1");
        NcAuthUnity.login("o", "m", "1", params("loginType", "facebook"));
        fill("account", "fb-1");
        assertEquals("account-1", reply("1").getJSONObject("data").getString("game_account_id"));
        NcAuthUnity.login("o", "m", "2", params("loginType", "steam"));
        fill("account", "st-1");
        assertEquals("account-1", reply("2").getJSONObject("data").getString("game_account_id"));
    }

    @Test
    public void unlinkedAccountSignsUpThenLogsIn() throws Exception {
        NcAuthUnity.login("o", "m", "1", params("loginType", "twitter"));
        // The twitter account is not linked, so this first fill leads to a sign-up page. The
        // second fill answers that page, and only then is the callback answered.
        fill("account", "tw-1");
        fill("login_name", "carol");
        assertEquals("carol", reply("1").getJSONObject("data").getString("login_name"));
    }

    /** A third-party page opened without login data asks for the country: the picker shows once the country is located. */
    @Test
    public void countryLinkWithoutLoginDataShowsThePicker() throws Exception {
        // Reflection reaches AuthManager's cached country in its singleton. The value is saved so
        // it can be restored at the end.
        Field countryCode = AuthManager.class.getDeclaredField("mCountryCode");
        countryCode.setAccessible(true);
        Object located = countryCode.get(AuthManager.get());
        countryCode.set(AuthManager.get(), null); // not located yet
        NcAuthUnity.login("o", "m", "1", params("loginType", "twitter"));
        ActivityController<? extends Activity> host = host();
        // The SDK's return_uri is read from the page's query. Replacing its authority with
        // select_country turns the intent into a country request.
        Uri back = Uri.parse(Uri.parse(page(host.get())).getQueryParameter("return_uri"));
        host.newIntent(new Intent(Intent.ACTION_VIEW, back.buildUpon().authority("select_country").build()));
        Fragment picker = null;
        // Polls for up to five seconds for the picker fragment under its tag.
        for (long end = System.currentTimeMillis() + 5000; picker == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            picker = activity.getFragmentManager().findFragmentByTag("nc_dialog_fragment_key");
        }
        assertTrue(picker instanceof NcCountrySelectionDialogFragment);
        ((DialogFragment) picker).dismiss(); // gone without a choice: the login is canceled
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), reply("1").getJSONObject("error").getInt("error"));
        countryCode.set(AuthManager.get(), located); // the cache is JVM-wide: later country pickers locate as before
    }

    @Test
    public void linkAndUnlink() throws Exception {
        sdk.login();
        NcAuthUnity.linkExternalAccount("o", "m", "1", params("loginType", "appleid"));
        fill("account", "apple-1");
        assertEquals("appleid", reply("1").getJSONObject("data").getString("login_type"));
        NcAuthUnity.unlinkExternalAccount("o", "m", "2", params("loginType", "appleid"));
        assertEquals("appleid", reply("2").getJSONObject("data").getString("login_type"));
    }

    /** The web action goes by the type's position in NcLoginType: custom tab, or the web view for four types. */
    @Test
    public void eachThirdPartyTypeOpensItsPageInItsHost() throws Exception {
        // Each round starts a new login under a callback id equal to the type and inspects only
        // the host and its page.
        for (String type : new String[]{"twitter", "line", "appleid", "facebook", "vk", "playstation", "xbox", "steam", "nintendo"}) {
            NcAuthUnity.login("o", "m", type, params("loginType", type));
            Activity host = host().get();
            // appleid, vk, xbox and steam are expected in NcActivity with a web view, and the rest
            // in NcSingleTopActivity through a custom tab.
            boolean inApp = Arrays.asList("appleid", "vk", "xbox", "steam").contains(type);
            assertEquals(type, inApp ? NcActivity.class : NcSingleTopActivity.class, host.getClass());
            // The query is stripped, so only the path is compared, for example the test server URL
            // followed by /steam/login/authntoken.
            assertEquals(sdk.api + "/" + type + "/login/authntoken", page(host).split("\\?")[0]);
        }
    }

    @Test
    public void linkRefusesAnAccountOfAnotherUserAndUnlinkAnUnlinkedType() throws Exception {
        // line-1 belongs to user-2 before the test's own user logs in, so linking it must answer
        // ERROR_ALREADY_LINKED.
        sdk.server.issueSession("user-2", "account-2");
        sdk.server.linkExternalAccount("user-2", "line", "line-1");
        sdk.login();
        NcAuthUnity.linkExternalAccount("o", "m", "1", params("loginType", "line"));
        fill("account", "line-1");
        assertEquals(PlatformApiServer.ERROR_ALREADY_LINKED, reply("1").getJSONObject("error").getInt("error"));
        NcAuthUnity.unlinkExternalAccount("o", "m", "2", params("loginType", "line"));
        // Because that link failed, line was never linked, so unlinking it answers
        // ERROR_NOT_FOUND.
        assertEquals(PlatformApiServer.ERROR_NOT_FOUND, reply("2").getJSONObject("error").getInt("error"));
    }
}
