/*
 * Drives the SDK's web view paths under Robolectric: openWebView in an in-app dialog or in an
 * external browser, the web view client's handling of in-page links, and the NcActivity and
 * NcSingleTopActivity hosts that carry a web view or a custom tab. setUp points the API, login and
 * third-party auth URLs at the local server before initialize, so that SSO and auth redirects land
 * there, and takes UnityPlayer.currentActivity as the activity that dialogs and intents start
 * from. The helpers read what a shadowed WebView last loaded, hand URLs to its client as if the
 * page had navigated, and capture InternalCallbackHelper callback arguments into a one-slot array.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import apiserver.PlatformApiServer;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web views (in the app, in the browser), their in-page ncmop:// links, and the SDK's host activities. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private SdkTestSupport sdk;
    /**
     * Set in setUp after initialize; the dialog fragment and any started intents hang off this
     * activity.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start();
        // Must be set before sdk.initialize(), so that SSO and auth URLs are built against the
        // local server.
        NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject().put("api_url", sdk.api)
                .put("login_api_url", sdk.api).put("thirdparty_auth_web_url", sdk.api)));
        sdk.initialize();
        activity = UnityPlayer.currentActivity;
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** The decor of the web view dialog shown over the Unity activity. */
    private View webDialog() {
        // The looper is drained first so the fragment transaction and the dialog are in place
        // before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ((NcWebViewDialogFragment) activity.getFragmentManager().findFragmentByTag("NcWebViewFragment")).getDialog();
        return d.getWindow().getDecorView();
    }

    private static <T extends View> T view(View root, String id) {
        // The id is resolved by name through ResourceUtils against the view's own context.
        return root.findViewById(ResourceUtils.getIdResId(root.getContext(), id));
    }

    private static String loaded(WebView w) {
        // Null until the web view has loaded something.
        return shadowOf(w).getLastLoadedUrl();
    }

    /** The page's part: the browser asks the web view's own client about the URL. */
    private static void page(WebView w, String url) {
        // The request says main frame, with a gesture, using GET and no headers; the client
        // decides from the URL alone.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
        // Drains the looper so work posted by the client, such as dialogs, loads and started
        // intents, is done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** An InternalCallback that keeps the arguments it got. */
    private static Object[][] record(InternalCallbackHelper.CallbackId id) {
        // A one-element outer array lets the lambda write into it; each call overwrites the slot,
        // so it holds only the latest arguments.
        Object[][] got = new Object[1][];
        InternalCallbackHelper.registerCallback(id, args -> got[0] = args);
        return got;
    }

    @Test
    public void openWebViewInTheApp() throws Exception {
        NcPlatformSdkUnity.openWebView("o", "m", "1", params("url", "example.com/a?x=1", "authRequired", false, "externalBrowser", false));
        View d = webDialog();
        String url = loaded(view(d, "webview"));
        assertTrue(url, url.startsWith("http://example.com/a?x=1&"));
        assertEquals("dark", Uri.parse(url).getQueryParameter("theme"));
        assertEquals("en-US", Uri.parse(url).getQueryParameter("locale"));
        // The close button ends the view and answers request 1 with data.
        view(d, "img_close").performClick();
        assertTrue(reply("1").has("data"));

        NcPlatformSdkUnity.openWebView("o", "m", "2", params("url", "http://example.com/b", "authRequired", true, "externalBrowser", false));
        // authRequired without a login fails with the server's invalid-session code.
        assertEquals(PlatformApiServer.ERROR_INVALID_SESSION, reply("2").getJSONObject("error").getInt("error"));

        sdk.login();
        NcPlatformSdkUnity.openWebView("o", "m", "3", params("url", "http://example.com/b", "authRequired", true, "externalBrowser", false));
        Uri sso = null;
        // Polls for up to five seconds, because the SSO URL is loaded only after the token request
        // returns.
        for (long end = System.currentTimeMillis() + 5000; sso == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            String s = loaded(view(webDialog(), "webview"));
            sso = s == null ? null : Uri.parse(s);
        }
        assertEquals(sdk.api + "/login/sso", sso.getScheme() + "://" + sso.getAuthority() + sso.getPath());
        // The web view opens the server's /login/sso with a 36-character token, and return_url
        // keeps the original page along with its theme parameter.
        assertEquals(36, sso.getQueryParameter("authn_token").length());
        assertEquals("dark", Uri.parse(sso.getQueryParameter("return_url")).getQueryParameter("theme"));
    }

    @Test
    public void openWebViewInTheBrowser() throws Exception {
        sdk.login();
        // In the browser mode the reply succeeds at once, and the SSO URL with app_id and token
        // goes out as an ACTION_VIEW intent.
        NcPlatformSdkUnity.openWebView("o", "m", "1", params("url", "example.com/a", "authRequired", true, "externalBrowser", true));
        assertTrue(reply("1").has("data"));
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith(sdk.api + "/login/sso?app_id=" + sdk.appId + "&authn_token="));

        // With checkActivities on, no activity resolves the view intent, so the reply is
        // BROWSER_NOT_FOUND.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        NcPlatformSdkUnity.openWebView("o", "m", "2", params("url", "http://example.com/a", "authRequired", false, "externalBrowser", true));
        assertEquals(NcError.Error.BROWSER_NOT_FOUND.getErrorCode(), reply("2").getJSONObject("error").getInt("error"));
    }

    /** Both web views answer the page's links alike; an inquiry's or a general upload goes through the stand-in. */
    @Test
    public void inPageLinks() throws Exception {
        // The listener routes custom_value events to UnityPlayer.MESSAGES, which links() checks.
        NcPlatformSdkUnity.setOnWebViewEventListener("o", "onEvent", params());
        // A five-byte file serves as the picked image; the server records the upload's size, 5.
        File image = File.createTempFile("shot", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3, 4, 5});

        NcPlatformSdkUnity.openWebView("o", "m", "1", params("url", "http://example.com", "authRequired", false, "externalBrowser", false));
        links(view(webDialog(), "webview"), activity, image);
        // The recorder is registered after links() so it captures only the login link below.
        Object[][] login = record(InternalCallbackHelper.CallbackId.WEB_LOGIN);
        // The token link passes (true, false, token, provider code) to WEB_LOGIN and also
        // completes request 1.
        page(view(webDialog(), "webview"), "ncmop://nc_authn_token?authn_token=t&auth_provider_code=facebook");
        assertEquals(Arrays.asList(true, false, "t", "facebook"), Arrays.asList(login[0]));
        assertTrue(reply("1").has("data"));

        Bundle args = new Bundle();
        args.putInt("extra_action", 50);
        args.putString("extra_key_custom_url", "http://example.com");
        // These args make NcActivity host NcWebViewFragment at the given URL, so the same links
        // are checked on the activity-hosted view.
        Activity host = host(NcActivity.class, NcWebViewFragment.class, args).get();
        links(view(host.getWindow().getDecorView(), "webview"), host, image);
        page(view(host.getWindow().getDecorView(), "webview"), "ncmop://close");
        assertTrue(host.isFinishing());
    }

    private void links(WebView w, Activity a, File image) throws Exception {
        // The alert link shows an NcAlertDialog whose message is the content parameter; clicking
        // the button dismisses it.
        page(w, "ncmop://alert?title=T&content=C");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert instanceof NcAlertDialog && alert.isShowing());
        assertEquals("C", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // wv_close=no is removed from the URL and the page loads in the web view itself.
        page(w, "http://example.com/p?x=1&wv_close=no");
        assertEquals("http://example.com/p?x=1", loaded(w));
        // ext_browser=yes is removed and the rest is started as an external activity.
        page(w, "https://example.com/q?ext_browser=yes");
        assertEquals("https://example.com/q", started(a).getDataString());
        // The url parameter is percent-decoded before the browser intent is made.
        page(w, "ncmop://open_external_browser?url=http%3A%2F%2Fexample.com%2Fz");
        assertEquals("http://example.com/z", started(a).getDataString());
        page(w, "ncmop://custom_value?values=v1");
        List<String[]> m = UnityPlayer.MESSAGES;
        // Element 2 of the last Unity message is the JSON payload of the event.
        assertEquals("{\"event\":\"custom_value\",\"values\":\"v1\"}", m.get(m.size() - 1)[2]);

        // The upload goes to the server's upload path, passed URL-encoded as the
        // service_parameter.
        String upload = new JSONObject().put("upload_url", sdk.api + PlatformApiServer.UPLOAD_PATH).toString();
        for (String service : new String[]{"inquiry", "general"}) {
            // An ordinary page is loaded first, so loaded(w) no longer starts with "javascript:";
            // without this the second round's wait would end at once.
            page(w, "http://example.com/p?x=1&wv_close=no");
            page(w, "ncmop://open_finder?type=image&service_type=" + service + "&size=100&extensions=png&service_parameter=" + Uri.encode(upload));
            Intent pick = started(a);
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // Returns the file URI as if the user had picked the image.
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            // Waits up to five seconds for the web view to get the javascript result call after
            // the upload.
            for (long end = System.currentTimeMillis() + 5000; !loaded(w).startsWith("javascript:") && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // remove() clears the entry so the next service's upload is checked on its own.
            assertEquals(5, (int) sdk.server.uploads.remove(image.getName()));
            assertTrue(loaded(w), loaded(w).startsWith("javascript:setUploadedFileInfo('{\"successed\":\"true\""));
        }
    }

    /**
     * Starts the host through Utils from the Unity activity, checks that the intent names the
     * expected class, then builds that activity from the same intent through setup().
     */
    private ActivityController<? extends Activity> host(Class<? extends Activity> type, Class<?> fragment, Bundle args) {
        if (type == NcActivity.class) {
            Utils.startNcActivity(activity, fragment, args);
        } else {
            Utils.startNcSingleTopActivity(activity, fragment, args);
        }
        Intent intent = started(activity);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void hostActivitiesAnswerBackWithUserCanceled() throws Exception {
        // extra_action and action_code 104 set up the sign-up page; pressing back reports (false,
        // USER_CANCELED) to SIGN_UP and finishes.
        Object[][] signUp = record(InternalCallbackHelper.CallbackId.SIGN_UP);
        Bundle args = new Bundle();
        args.putInt("extra_action", 104);
        args.putInt("action_code", 104);
        args.putString("extra_key_custom_url", "http://example.com/signup");
        Activity web = host(NcActivity.class, NcWebViewFragment.class, args).get();
        assertEquals("http://example.com/signup", loaded(view(web.getWindow().getDecorView(), "webview")));
        web.onBackPressed();
        assertEquals(Arrays.asList(false, NcError.Error.USER_CANCELED.getErrorCode()), Arrays.asList(signUp[0]));
        assertTrue(web.isFinishing());

        Object[][] login = record(InternalCallbackHelper.CallbackId.WEB_LOGIN);
        args = new Bundle();
        args.putInt("extra_action", 4);
        args.putString("extra_key_login_type", "facebook");
        // The custom tab host opens the login in a browser at the server's provider endpoint, with
        // a return_uri pointing back into the app.
        ActivityController<? extends Activity> tab = host(NcSingleTopActivity.class, NcCustomTabFragment.class, args);
        Intent browser = started(tab.get());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri launched = browser.getData();
        assertEquals(sdk.api + "/facebook/login/authntoken", launched.toString().substring(0, launched.toString().indexOf('?')));
        // Imitates the browser coming back to return_uri with a token; resolveActivity confirms
        // the manifest sends that URL to NcSingleTopActivity.
        Uri back = Uri.parse(launched.getQueryParameter("return_uri") + "?authn_token=t2");
        Intent returned = new Intent(Intent.ACTION_VIEW, back).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(returned, 0);
        assertEquals(NcSingleTopActivity.class.getName(), target.activityInfo.name);
        // newIntent delivers the return to the running single-top activity, which reports the
        // login and finishes; only the first four arguments are compared.
        tab.newIntent(returned);
        assertEquals(Arrays.asList(true, false, "t2", "facebook"), Arrays.asList(login[0]).subList(0, 4));
        assertTrue(tab.get().isFinishing());

        // A fresh recorder and host, so the back press result is not mixed with the earlier login.
        login = record(InternalCallbackHelper.CallbackId.WEB_LOGIN);
        tab = host(NcSingleTopActivity.class, NcCustomTabFragment.class, args);
        tab.get().onBackPressed();
        assertEquals(Arrays.asList(false, NcError.Error.USER_CANCELED.getErrorCode()), Arrays.asList(login[0]));
    }

    /** The spinner closes with the activity it was shown over. */
    @Test
    public void progressSpinnerGoesWithItsActivity() {
        // A plain activity carried through the full lifecycle; destroying it must dismiss the
        // spinner shown over it.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ProgressSpinnerDialog spinner = new ProgressSpinnerDialog(controller.get());
        spinner.show();
        controller.pause().stop().destroy();
        assertFalse(spinner.isShowing());
    }
}
