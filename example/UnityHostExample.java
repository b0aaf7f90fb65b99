/*
 * The start: does the Unity host's part, and the user's and the system's part on a shown screen, and
 * no more. It starts the platform API server stand-in, makes a plain Activity the
 * UnityPlayer.currentActivity, and runs a script: each line "Bridge.method {json}" calls
 * com.sybenex.android.mop.unity.<Bridge>.<method> with (json), (object, callback, json) or
 * (object, callback, callbackId, json) by arity (a line without JSON: the form without parameters, if
 * any; a JSON array: the values of a method's own parameters, e.g. NcPushUnity.sendPushMessage); ${API} is the stand-in's base URL, ${APP_ID} and
 * ${SIGNATURE} the app id and the base64 PKCS#8 RSA private key made here (the stand-in knows the
 * public key), ${data.<key>} that key's value in the latest reply whose data holds it. The host
 * bundles the Google and Beanfun sign-in modules (stand-ins). Lines starting with # are comments.
 * Each return value and each UnitySendMessage is printed as it arrives. The user's lines act on the top-most shown window (the latest shown dialog
 * over the top-most activity):
 *   tap <view id name> [text]   clicks the shown view with that id (its clickable part); with a
 *                               text, the one whose list row (or itself) shows it; on a text with
 *                               links, the link at that text; a disabled view takes no tap
 *   type <view id name> <text>  puts the text in that view
 *   copy <view id> <view id>    puts the text a shown window shows in the first view (e.g. one
 *                               device's PIN) in the second view of the top-most window
 *   touch <view id name> <x>    a finger down and up at x px on that view (e.g. a star of a
 *                               rating), which the screen then draws
 *   back                        presses the back key (on a shown permission request: leaves it)
 *   page <url>                  the shown web view's page goes to the URL, as a browser would,
 *                               through the code's WebViewClient; with no web view shown, the
 *                               external browser's page does (an app URL scheme opens its activity)
 *   submit <field>=<value> ...  the browser sends the shown page's form: GETs the page's address
 *                               (the web view's page, or the browser's last) with the fields added;
 *                               a redirect goes on as "page <Location>", another answer is printed
 *   screen                      prints the window's views (id name, class, text, "checked",
 *                               "hidden" if not shown), or the system's permission request if shown
 *   grant|deny <permission>     answers the system's permission request, shown or next
 *   pick <file>                 picks that file in the gallery (or other app) the code opened last
 *                               (a camera answers it as the photo taken)
 *   contact <given> <family> <phone>
 *                               saves that contact in the device's contacts (a stand-in provider)
 *   alarm [allow]               the user allows exact alarms (system settings), or without "allow"
 *                               the scheduled alarms' time comes: each goes off
 *   notification [<id> [button]] prints the posted notifications, or taps one's content (or button)
 *   message <json>              the push messaging stand-in delivers a remote message's data
 *   nfc reader | nfc <text>     starts the NFC coupon reader as the SDK's code does (no bridge
 *                               reaches it; NFC on, its answer printed), or holds a tag with that
 *                               NDEF text record to the device
 * As the system would, an activity the code starts is launched (other intents are printed), a
 * finished one goes away, and a permission request is answered to the requesting activity once
 * each permission has an answer (granted ones need none; a second denial means never ask again).
 * Run: see README (mvn test -Dtest=UnityHostExample -Dscript=<file>).
 */
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import apiserver.PlatformApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as one Robolectric test, so the Android framework classes behave as on a device, and the
 * DecodingImages shadow replaces MediaStore.Images.Media.insertImage for every class used in the
 * run, including the SDK's own code.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = UnityHostExample.DecodingImages.class)
public class UnityHostExample {
    /** The media store decodes an image file as the device does (Robolectric's legacy graphics decode no file through ImageDecoder). */
    @org.robolectric.annotation.Implements(android.provider.MediaStore.Images.Media.class)
    public static class DecodingImages {
        /**
         * Decodes the file at the path into a Bitmap with BitmapFactory and hands it to the bitmap
         * overload of insertImage, so a caller that passes a file path still gets an image stored
         * through the registered media store provider.
         */
        @org.robolectric.annotation.Implementation
        protected static String insertImage(android.content.ContentResolver resolver, String path, String title, String description) {
            return android.provider.MediaStore.Images.Media.insertImage(resolver, android.graphics.BitmapFactory.decodeFile(path), title, description);
        }
    }

    /**
     * The upper bound settle spends on one script step: a call whose reply never comes, or a step
     * that changes nothing, gives up after about five seconds instead of hanging the run.
     */
    private static final long REPLY_WAIT_MS = 5000;

    /**
     * The application context that every system service, the package manager and the shared queue
     * of started activities and services are read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The activities shown, bottom to top. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The user's answers to the system's permission request, and the denials so far. */
    private final Map<String, Boolean> answers = new HashMap<>();
    /**
     * How many times the user has explicitly denied each permission; from two on,
     * answerPermissionRequest answers that permission as denied without waiting for the user, and
     * the rationale flag goes back to false.
     */
    private final Map<String, Integer> denials = new HashMap<>();
    /**
     * The permission request intent the system is showing, or null when none is shown; the
     * requester is the activity that was on top when the request was launched, and it alone
     * receives the answer.
     */
    private Intent permissionRequest;
    private Activity permissionRequester;
    /** The last intent that went to another app, and the activity it answers to. */
    private Intent otherApp;
    /**
     * Set by launch for each intent that resolves outside this package, and cleared by a pick, so
     * a second pick without a new intent prints that no app is open.
     */
    private Activity otherAppCaller;
    /** The http(s) page each web view shows (its last loaded URL may be a javascript: run in it), and the external browser's. */
    private final Map<WebView, String> pages = new WeakHashMap<>();
    /**
     * Kept apart from WebView.getUrl so that a javascript: load doesn't count as a new page; the
     * weak keys let web views of destroyed activities drop out.
     */
    private String browserPage;
    /** The device's contacts provider (stand-in). */
    private com.android.providers.contacts.DeviceContacts contacts;

    /**
     * The server, the key pair and the app's registration all come before the script, because
     * every line's ${API}, ${APP_ID} and ${SIGNATURE} are replaced with them; the server is
     * stopped in the finally even when a line throws.
     */
    @Test
    public void run() throws Exception {
        PlatformApiServer server = new PlatformApiServer();
        String api = server.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA pair; the private key's getEncoded gives its PKCS#8 DER form, which the
        // standard Base64 alphabet then turns into the ${SIGNATURE} text.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String appId = UUID.randomUUID().toString();
        server.registerApp(appId, keys.getPublic());
        String signature = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());

        // setup() runs create, start and resume; this host activity stays at the bottom of the
        // stack, since system() never removes the activity at index 0.
        activities.add(Robolectric.buildActivity(Activity.class).setup());
        UnityPlayer.currentActivity = activities.get(0).get();
        // the host's activity is the app's launcher (a notification without a click_action opens it)
        android.content.ComponentName game = new android.content.ComponentName(app, Activity.class);
        // With the launcher filter registered, resolveActivity finds this package for a
        // MAIN/LAUNCHER intent, so launch starts the host activity itself instead of printing the
        // intent as another app's.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // the host app bundles the Google and Beanfun sign-in modules (stand-ins)
        com.sybenex.android.mop.SignInModules.register();
        // The contacts provider is kept in a field so that "contact" lines can add rows to it; the
        // media store is only registered, for the code's own inserts and queries.
        contacts = Robolectric.setupContentProvider(com.android.providers.contacts.DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(com.android.providers.media.DeviceMediaStore.class, android.provider.MediaStore.AUTHORITY);
        // Without -Dscript the default script in the example folder runs.
        String script = System.getProperty("script", "example/default.script");
        int lineNumber = 0;
        try {
            // lineNumber counts blank and # lines too, so the callback id passed to a
            // four-parameter bridge method is the line's number in the file: a call on the seventh
            // line of the script gets "7".
            for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Splits at the first space: "NcUser.login {\"a\":1}" gives the call
                // "NcUser.login" and the JSON {"a":1}; "back" gives the call "back" and an empty
                // rest; the placeholders are replaced only in the rest, never in the call word.
                int space = line.indexOf(' ');
                String call = space < 0 ? line : line.substring(0, space);
                String json = space < 0 ? "" : line.substring(space + 1).trim()
                        .replace("${API}", api).replace("${APP_ID}", appId).replace("${SIGNATURE}", signature);
                // Reply placeholders are filled after the fixed ones, from the messages received
                // before this line runs.
                json = fromReplies(json);
                System.out.println("> " + line);
                // A dot in the first word marks a bridge call; none of the user's words has one.
                if (call.contains(".")) {
                    run(call, json, String.valueOf(lineNumber));
                } else {
                    user(call, json);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** ${data.<key>}: that key's value in the latest reply whose data holds it. */
    private static String fromReplies(String json) throws JSONException {
        // Walks the received messages newest first, where each entry's third element is the
        // message JSON, and stops as soon as no ${data. is left; a key found in a newer reply has
        // already replaced its placeholder, so older replies can't override it. With replies
        // {data:{token:"a"}} then {data:{token:"b",id:"9"}}, "${data.token}/${data.id}" becomes
        // "b/9"; a key no reply holds stays as written.
        for (int i = UnityPlayer.MESSAGES.size() - 1; i >= 0 && json.contains("${data."); i--) {
            JSONObject data = new JSONObject(UnityPlayer.MESSAGES.get(i)[2]).optJSONObject("data");
            for (Iterator<String> keys = data == null ? Collections.emptyIterator() : data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString gives each value's text, so a nested object or array is put in as its
                // JSON text.
                json = json.replace("${data." + key + "}", data.optString(key));
            }
        }
        return json;
    }

    /**
     * The bridge class is found by name in the unity package, so "NcUser.login" means the class
     * com.sybenex.android.mop.unity.NcUser and its method login.
     */
    private void run(String call, String json, String callbackId) throws Exception {
        int dot = call.lastIndexOf('.');
        Class<?> bridge = Class.forName("com.sybenex.android.mop.unity." + call.substring(0, dot));
        String name = call.substring(dot + 1);
        Method method = null;
        // Keeps the public method of that name with the most parameters; between overloads with
        // the same count the first one getMethods lists wins, and the order of that list is not
        // specified.
        for (Method m : bridge.getMethods()) {
            if (m.getName().equals(name) && (method == null || m.getParameterCount() > method.getParameterCount())) {
                method = m;
            }
        }
        try {
            // a line without JSON calls the form without parameters, where the bridge has one
            method = json.isEmpty() ? bridge.getMethod(name) : method;
        } catch (NoSuchMethodException e) {
            // none: the widest form, as above
        }
        if (method == null) {
            System.out.println("< no such bridge method: " + call);
            return;
        }
        Object[] args;
        // A rest starting with "[" is read as the method's own parameters in order, whatever its
        // arity.
        boolean positional = json.startsWith("[");
        // Arity decides the arguments: one parameter takes the JSON alone, three take object,
        // callback and JSON, and the default case builds the four-argument form with the callback
        // id.
        switch (positional ? -1 : method.getParameterCount()) {
            case -1:
                // a JSON array: the values of a method that takes its own parameters, in order
                JSONArray values = new JSONArray(json);
                args = new Object[values.length()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = values.get(i);
                }
                break;
            case 0: args = new Object[0]; break;
            case 1: args = new Object[]{json}; break;
            // The object is always "UnityHost" and the callback is "On" plus the method name as
            // written, e.g. login gives "Onlogin"; these are what the bridge is given to address
            // its reply to.
            case 3: args = new Object[]{"UnityHost", "On" + name, json}; break;
            default: args = new Object[]{"UnityHost", "On" + name, callbackId, json}; break;
        }
        // The message count and the shown screen are taken before the call, so settle can tell
        // whether this call brought a reply or changed what the user sees.
        int before = UnityPlayer.MESSAGES.size();
        Object shown = shown();
        // Invoked with a null receiver, so the bridge methods have to be static: Method.invoke on
        // an instance method with a null object throws NullPointerException.
        Object result = method.invoke(null, args);
        if (method.getReturnType() != void.class) {
            System.out.println("< " + result);
        }
        // Only a call with a callback id waits for a reply; every other call just settles until
        // the messages go quiet.
        settle(before, shown, !positional && method.getParameterCount() == 4);
    }

    /** The user's part on the top-most shown window. */
    private void user(String word, String arg) throws Exception {
        // The window is taken before acting, so back can tell afterwards whether its key-down
        // closed that window.
        int before = UnityPlayer.MESSAGES.size();
        Window window = topWindow();
        // At most two parts, the first word and the rest of the line: "tap btn_ok Confirm
        // purchase" gives "btn_ok" and "Confirm purchase".
        String[] words = arg.split(" ", 2);
        switch (word) {
            case "tap":
            case "type":
                // with a text: the view with that id whose list row (or the view itself) shows the text
                boolean byText = words.length > 1 && word.equals("tap");
                // The first shown view with that id name, depth-first from the decor view; with a
                // text, its list row, or the view itself outside a list, must hold a TextView
                // whose text contains it.
                View view = find(window.getDecorView(), v -> words[0].equals(idName(v)) && (!byText || shows(row(v), words[1])));
                if (view == null) {
                    System.out.println("< no shown view " + words[0] + (byText ? " showing " + words[1] : ""));
                } else if (word.equals("tap")) {
                    // a finger on the view lands on its clickable part, or on the link in its text
                    View clickable = find(view, View::isClickable);
                    View target = clickable != null ? clickable : view;
                    CharSequence text = target instanceof TextView ? ((TextView) target).getText() : null;
                    // The position of the tap's text in the target's text, with -1 and no text
                    // both becoming 0: for "tap terms Privacy" on "Read Terms and Privacy", at is
                    // 15, and getSpans(15, 15) returns the links that cover that character.
                    int at = text == null || words.length < 2 ? 0 : Math.max(0, text.toString().indexOf(words[1]));
                    ClickableSpan[] links = text instanceof Spanned
                            ? ((Spanned) text).getSpans(at, at, ClickableSpan.class) : new ClickableSpan[0];
                    // Checked before the links, so a disabled view ignores a tap on its links too.
                    if (!target.isEnabled()) {
                        System.out.println("< " + words[0] + " is disabled");
                    } else if (links.length > 0) {
                        links[0].onClick(target);
                    } else if (!target.isClickable() && target.getParent() instanceof AdapterView) {
                        // a row a list handles itself (a choice list's item)
                        AdapterView<?> list = (AdapterView<?>) target.getParent();
                        int position = list.getPositionForView(target);
                        list.performItemClick(target, position, list.getItemIdAtPosition(position));
                    } else {
                        target.performClick();
                    }
                } else {
                    ((TextView) view).setText(words.length > 1 ? words[1] : "");
                }
                break;
            case "copy":
                // Every shown window is searched bottom to top and the last match kept, so when
                // several windows have a view with that id the top-most one is read; the view to
                // fill is looked for only in the top window.
                View from = null;
                for (Window shownWindow : windows()) {
                    View found = find(shownWindow.getDecorView(), v -> words[0].equals(idName(v)));
                    from = found != null ? found : from;
                }
                // words holds two parts at most, so its last element is the rest of the line:
                // "copy pin_text pin_input" reads pin_text and fills pin_input.
                View to = find(window.getDecorView(), v -> words[words.length - 1].equals(idName(v)));
                if (from == null || to == null || words.length < 2) {
                    System.out.println("< no shown views " + arg);
                } else {
                    ((TextView) to).setText(((TextView) from).getText());
                }
                break;
            case "touch":
                View touched = find(window.getDecorView(), v -> words[0].equals(idName(v)));
                // Both events are at (x, 1) with zero times, so the view only sees a down and an
                // up at that x; the draw into a bitmap the view's size, at least 1×1 because
                // createBitmap rejects a zero size, makes the view run its onDraw with the new
                // state.
                float x = Float.parseFloat(words[1]);
                touched.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, 1, 0));
                touched.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, 1, 0));
                touched.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                        Math.max(1, touched.getWidth()), Math.max(1, touched.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
                break;
            case "back":
                // On a shown permission request, back answers it at once with every unanswered
                // permission denied, without counting a denial.
                if (permissionRequest != null) {
                    answerPermissionRequest(true);
                    break;
                }
                // The key goes through the window's callback, the activity or the dialog, as the
                // system sends it.
                window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                if (window == topWindow()) {
                    // a window closed on the key's down gets no up: that goes to the window below
                    window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            case "page":
                page(window, arg);
                break;
            case "submit":
                // the browser sends the shown page's form: the fields on the page's address, over HTTP
                WebView shown = (WebView) find(window.getDecorView(), v -> v instanceof WebView);
                String address = shown != null ? pages.get(shown) : browserPage;
                if (address == null) {
                    System.out.println("< no page is shown");
                    break;
                }
                Uri.Builder form = Uri.parse(address).buildUpon();
                // Each field is name=value, and a field without "=" is sent with an empty value:
                // "user=a pass=b c" adds user=a, pass=b and c=; values can hold no spaces, and
                // appendQueryParameter encodes them.
                for (String field : arg.isEmpty() ? new String[0] : arg.split(" ")) {
                    String[] nameValue = field.split("=", 2);
                    form.appendQueryParameter(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
                }
                HttpURLConnection http = (HttpURLConnection) new URL(form.build().toString()).openConnection();
                // Redirects are not followed, so a Location goes through page() and reaches the
                // WebViewClient or, with no web view, an activity's URL scheme, as a browser's
                // navigation would.
                http.setInstanceFollowRedirects(false);
                try {
                    // Reading the header makes the connection; an IOException is printed and the
                    // script goes on.
                    if (http.getHeaderField("Location") != null) {
                        page(window, http.getHeaderField("Location"));
                    } else {
                        InputStream body = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
                        System.out.println("< " + http.getResponseCode() + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    System.out.println("< " + e);
                }
                break;
            case "screen":
                // While a permission request is shown it covers the windows, so only its
                // permission names are printed.
                if (permissionRequest != null) {
                    System.out.println("  system asks: " + String.join(" ",
                            permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                } else {
                    System.out.println("  " + window.getCallback().getClass().getName());
                    // Printing starts at the content view, so the decor's own views are left out.
                    print(window.getDecorView().findViewById(android.R.id.content), "    ");
                }
                break;
            case "grant":
            case "deny":
                // grant and deny only record the answer; the next system() delivers it once every
                // requested permission has one, and an answer given before any request waits for
                // the next one.
                answers.put(arg, word.equals("grant"));
                break;
            case "pick":
                if (otherApp == null) {
                    System.out.println("< no app is open to pick from");
                } else {
                    // The result goes to the activity that sent the intent, matched by that
                    // intent, with the file as a file URI; only a camera intent also gets the
                    // decoded image as its "data" extra, any other app gets null there.
                    shadowOf(otherAppCaller).receiveResult(otherApp, Activity.RESULT_OK,
                            new Intent().setData(Uri.fromFile(new File(arg))).putExtra("data", // a camera's photo, as its thumbnail
                                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(otherApp.getAction()) ? android.graphics.BitmapFactory.decodeFile(arg) : null));
                    otherApp = null;
                }
                break;
            case "contact":
                // The first word and the second and third words of the line go to the provider,
                // with an empty string after the first.
                contacts.add(words[0], "", arg.split(" ")[1], arg.split(" ")[2]);
                break;
            case "alarm":
                if (arg.equals("allow")) {
                    // Allowing exact alarms changes a setting shared by the whole run and fires
                    // nothing.
                    org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
                    break;
                }
                org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                // Every scheduled alarm fires once, in the order the shadow lists them; the
                // printed time is in the JVM's default time zone.
                for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    System.out.println("= alarm goes off, scheduled at " + new java.util.Date(alarm.getTriggerAtMs()) + ", repeating every " + alarm.getIntervalMs() + " ms");
                    alarms.fireAlarm(alarm);
                }
                break;
            case "notification":
                // With no argument each posted notification is printed; with an id, that one's
                // content intent is sent, or, when a second word is given, its first button's
                // intent.
                for (android.service.notification.StatusBarNotification posted : ((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                    android.app.Notification n = posted.getNotification();
                    if (arg.isEmpty()) {
                        System.out.println("  notification " + posted.getId() + " \"" + n.extras.get(android.app.Notification.EXTRA_TITLE) + "\" \""
                                + n.extras.get(android.app.Notification.EXTRA_TEXT) + "\" number " + n.number + (n.actions == null ? "" : " button \"" + n.actions[0].title + "\""));
                    } else if (words[0].equals(String.valueOf(posted.getId()))) {
                        (words.length > 1 ? n.actions[0].actionIntent : n.contentIntent).send();
                        // Idling delivers the sent PendingIntent; Robolectric only queues the
                        // services it starts, so each one is created and given onStartCommand with
                        // flags 0 and start id 1 until the queue is empty.
                        shadowOf(Looper.getMainLooper()).idle();
                        // the services the tap started run, as the system runs them
                        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
                        }
                    }
                }
                break;
            case "message":
                // Every value of the JSON is read with getString into a flat map of strings before
                // it is delivered, and what deliver returns is printed.
                JSONObject data = new JSONObject(arg);
                Map<String, String> message = new HashMap<>();
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    message.put(key, data.getString(key));
                }
                System.out.println("< " + com.sybenex.android.mop.PushMessaging.deliver(app, message));
                break;
            case "nfc":
                // The NFC feature is turned on before getDefaultAdapter, so the adapter can be
                // obtained.
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
                android.nfc.NfcAdapter nfc = android.nfc.NfcAdapter.getDefaultAdapter(app);
                if (arg.equals("reader")) {
                    shadowOf(nfc).setEnabled(true);
                    // The callback registered under the coupon reader's id prints whatever array
                    // the reader answers with; the reader is then started on the top-most activity
                    // with the bundle's extra_action set to 1.
                    com.sybenex.android.mop.internal.InternalCallbackHelper.registerCallback(com.sybenex.android.mop.internal.InternalCallbackHelper.CallbackId.COUPON_SHOW_NFC_READER_FOR_CONSUMPTION,
                            answer -> { System.out.println("< nfc reader " + java.util.Arrays.toString(answer)); return null; });
                    android.os.Bundle reader = new android.os.Bundle();
                    reader.putInt("extra_action", 1);
                    com.sybenex.android.mop.Utils.startNcSingleTopActivity(activities.get(activities.size() - 1).get(), com.sybenex.android.mop.NcNfcReaderFragment.class, reader);
                } else if (shadowOf(nfc).getIntent() != null) { // the system's foreground dispatch
                    shadowOf(nfc).getIntent().send(app, 0, new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES,
                            new android.os.Parcelable[]{new android.nfc.NdefMessage(android.nfc.NdefRecord.createTextRecord("en", arg))}));
                }
                break;
            default:
                System.out.println("< no such line: " + word);
        }
        // A user step expects no particular reply, so it settles until messages have stopped for a
        // while.
        settle(before, null, false);
    }

    /** The shown web view's page goes to the URL through the code's WebViewClient; with none, the external browser's. */
    private void page(Window window, String url) {
        // With no web view shown, the ACTION_VIEW intent needs NEW_TASK because it starts from the
        // application context; launch then opens this package's activity for an app URL scheme, or
        // records the page as the external browser's.
        WebView web = (WebView) find(window.getDecorView(), v -> v instanceof WebView);
        if (web == null) {
            app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            WebViewClient client = shadowOf(web).getWebViewClient();
            // A client answering true has handled the URL itself; with no client, or false, the
            // web view loads it, and system() later reports the new page to the client.
            if (client == null || !client.shouldOverrideUrlLoading(web, request(url))) {
                web.loadUrl(url);
            }
        }
    }

    /** The shown windows, bottom to top: each activity, then the dialogs shown over it. */
    private List<Window> windows() {
        List<Window> windows = new ArrayList<>();
        // The shadow's list also holds dismissed dialogs, so only those still showing are kept.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        dialogs.removeIf(d -> !d.isShowing());
        for (ActivityController<? extends Activity> controller : activities) {
            windows.add(controller.get().getWindow());
            for (Dialog dialog : new ArrayList<>(dialogs)) {
                Context context = dialog.getContext();
                // A dialog's context may be a wrapper, such as a theme wrapper, around its
                // activity, so the chain of base contexts is unwrapped down to the activity.
                while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                // remove makes each dialog count once; dialogs whose context is none of the
                // stacked activities end up above all activities.
                if (context == controller.get() && dialogs.remove(dialog)) {
                    windows.add(dialog.getWindow());
                }
            }
        }
        for (Dialog dialog : dialogs) {
            windows.add(dialog.getWindow());
        }
        return windows;
    }

    private Window topWindow() {
        // The list is never empty while the host activity stays at the bottom, so the last element
        // is the top-most window.
        List<Window> windows = windows();
        return windows.get(windows.size() - 1);
    }

    /** What the user sees on top: the system's permission request or the top-most window. */
    private Object shown() {
        // settle compares this by identity with the value taken before a step: a new request or a
        // different top window means the screen changed.
        return permissionRequest != null ? permissionRequest : topWindow();
    }

    /** The list row a view sits in, or the view itself outside a list. */
    private static View row(View view) {
        // Walks up the parents and returns the first ancestor, or the view itself, whose parent is
        // an AdapterView.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                return v;
            }
        }
        return view;
    }

    private static boolean shows(View view, String text) {
        // Any TextView inside the view counts, the view itself included.
        return find(view, t -> t instanceof TextView && ((TextView) t).getText().toString().contains(text)) != null;
    }

    /** The first shown view, the given one or inside it, that passes the test. */
    private static View find(View view, Predicate<View> test) {
        // isShown also checks the ancestors, so nothing inside a hidden group can match; the
        // search is depth-first in child order, so an outer view wins over the views inside it.
        if (view.isShown() && test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            // A view without an id prints "-", and an id with no resource entry, such as a
            // generated one, prints as "#" and hex: id 0x1f gives "#1f".
            return view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "#" + Integer.toHexString(view.getId());
        }
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof WebView ? " " + ((WebView) view).getUrl() : "";
        System.out.println(indent + idName(view) + " " + view.getClass().getSimpleName() + text
                + (view instanceof Checkable && ((Checkable) view).isChecked() ? " checked" : "")
                + (view.isShown() ? "" : " hidden"));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    /** The browser's request for a page the user goes to. */
    private static WebResourceRequest request(String url) {
        // Every navigation the user makes is sent as a main-frame GET with a gesture and no
        // headers, never marked as a redirect, even when page() follows a form's Location.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The system's and the browser's part after each step. */
    private void system() throws Exception {
        // ShadowInstrumentation keeps one queue of started activities for every context.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Each queued start is handled in order, so one step can open several activities or
            // record several intents to other apps.
            launch(intent);
        }
        // Runs from the top down and never reaches the host activity; the activity below is
        // resumed only when the removed one was on top: with [host, A, B] and B finishing, B goes
        // and A resumes, while with only A finishing, A goes and B stays resumed.
        for (int i = activities.size() - 1; i > 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                activities.remove(i).pause().stop().destroy();
                if (i == activities.size()) {
                    activities.get(i - 1).resume();
                }
            }
        }
        // Delivers a pending permission request if every permission has an answer by now.
        answerPermissionRequest(false);
        for (Window window : windows()) {
            WebView web = (WebView) find(window.getDecorView(), v -> v instanceof WebView);
            String url = web == null ? null : web.getUrl();
            // pages.put returns the page held before, so onPageStarted and onPageFinished run once
            // per new http(s) URL, and a javascript: run or another scheme leaves the web view's
            // recorded page as it was.
            if (url != null && url.matches("https?:.*") && !url.equals(pages.put(web, url))) {
                // the browser has loaded the page the web view was asked for
                WebViewClient client = shadowOf(web).getWebViewClient();
                if (client != null) {
                    client.onPageStarted(web, url, null);
                    client.onPageFinished(web, url);
                }
            }
        }
    }

    private void launch(Intent intent) throws Exception {
        // The activity on top when the intent is handled is the one that asked for it and gets its
        // answer.
        Activity top = activities.get(activities.size() - 1).get();
        // A permission request shows no activity; it only becomes the pending request until it is
        // answered.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissionRequest = intent;
            permissionRequester = top;
            return;
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An intent that resolves to no activity, or to another package's, goes to another app: it
        // is printed and kept for pick.
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            System.out.println("= intent " + intent.getAction() + " " + intent.toUri(0));
            otherApp = intent;
            otherAppCaller = top;
            // String.valueOf turns a missing scheme into "null", so only http and https views
            // change the browser's page, and any other intent keeps the last one.
            browserPage = Intent.ACTION_VIEW.equals(intent.getAction()) && String.valueOf(intent.getScheme()).startsWith("http")
                    ? intent.getDataString() : browserPage;
            return;
        }
        // The same class already on top with single-top launch mode, or the flag, gets onNewIntent
        // instead of a second instance.
        if (top.getClass().getName().equals(info.activityInfo.name)
                && (info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            activities.get(activities.size() - 1).newIntent(intent);
            if (top == UnityPlayer.currentActivity) {
                top.setIntent(intent); // Unity's activity keeps its latest intent for the game to read
            }
            return;
        }
        // The previous top is only paused, not stopped, and the new activity is created, started
        // and resumed over it.
        activities.get(activities.size() - 1).pause();
        activities.add(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup());
    }

    /**
     * Answers the request to the activity, as the system does, once each permission has an answer;
     * back answers the ones left denied, without counting a denial.
     */
    private void answerPermissionRequest(boolean back) {
        // Without a pending request there is nothing to answer.
        if (permissionRequest == null) {
            return;
        }
        String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // A permission already held counts as granted, one denied twice counts as denied, and
            // otherwise the user's answer decides; on back a missing answer counts as denied, and
            // without back a missing one leaves the request waiting.
            Boolean granted = app.checkSelfPermission(names[i]) == PackageManager.PERMISSION_GRANTED ? Boolean.TRUE
                    : denials.getOrDefault(names[i], 0) > 1 ? Boolean.FALSE
                    : answers.getOrDefault(names[i], back ? Boolean.FALSE : null);
            if (granted == null) {
                return;
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granted permissions are given to the app; only an explicit deny is counted, so after the
        // first one the rationale flag is true and after the second it is false, and from then on
        // that permission is denied without asking.
        for (int i = 0; i < names.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(app).grantPermissions(names[i]);
            } else if (Boolean.FALSE.equals(answers.get(names[i]))) {
                int count = denials.merge(names[i], 1, Integer::sum);
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], count == 1);
            }
        }
        // Answers are used up by one request, so the next request waits for new ones.
        answers.clear();
        Intent request = permissionRequest;
        // The request is cleared before the result goes back, so while the requester handles the
        // answer the state already shows no request.
        permissionRequest = null;
        shadowOf(permissionRequester).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Idles the main looper, playing the system's part, until replies stop arriving and either the
     * call was answered or a new screen waits for the user (bounded wait).
     */
    private void settle(int before, Object shown, boolean expectReply) throws Exception {
        // quietSince starts at the beginning of the step, so even a step with no messages waits at
        // least 300 ms of idling.
        long deadline = System.currentTimeMillis() + REPLY_WAIT_MS;
        long quietSince = System.currentTimeMillis();
        int seen = UnityPlayer.MESSAGES.size();
        while (System.currentTimeMillis() < deadline) {
            // Each round runs the main looper's queued work, then the system's part, and sleeps 20
            // ms so work on other threads, such as requests to the server, can finish and post
            // back.
            shadowOf(Looper.getMainLooper()).idle();
            system();
            Thread.sleep(20);
            int now = UnityPlayer.MESSAGES.size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            }
            // Done once the reply is not needed, or a message came after the call, or the screen
            // changed, and no message has come for 300 ms: a reply at 100 ms ends the wait about
            // 300 ms later, and a call that never answers ends at the deadline.
            boolean replied = !expectReply || seen > before || shown() != shown;
            if (replied && System.currentTimeMillis() - quietSince > 300) {
                return;
            }
        }
    }
}
