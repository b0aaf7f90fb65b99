// Static helpers shared by the SDK: URLs and JSON, screens and windows, cookies, device information and API busy status.
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sybenex.android.mop.internal.ApiStatus;
import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.NetworkInterface;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Utils {
    private static final String TAG = "Utils";

    private static final String EXTRA_FRAGMENT_CLASS = "fragment_class";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "fragment_arguments";

    private static final String KEY_ADID_PERMISSION = "has_adid_permission";
    private static final String PERMISSION_AD_ID = "com.google.android.gms.permission.AD_ID";

    /**
     * One shared SecureRandom feeds getRandomHexString.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * Appends each non-null entry as an encoded query parameter in map iteration order; a null url
     * starts from an empty string.
     */
    public static String addParameterToUrl(String url, Map<String, ?> params) {
        StringBuilder sb = new StringBuilder(url != null ? url : "");
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                appendParameter(sb, entry.getKey(), entry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Same as the map form, in the JSON object's key order; JSONObject.NULL values are skipped
     * like nulls.
     */
    public static String addParameterToUrl(String url, JSONObject params) {
        StringBuilder sb = new StringBuilder(url != null ? url : "");
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                appendParameter(sb, key, params.opt(key));
            }
        }
        return sb.toString();
    }

    private static void appendParameter(StringBuilder sb, String key, Object value) {
        if (key == null || value == null || value == JSONObject.NULL) {
            return;
        }
        // Picks the separator from the text so far: "a" becomes "a?k=v", "a?" becomes "a?k=v",
        // "a?x=1" becomes "a?x=1&k=v", and a trailing "&" is not doubled.
        int question = sb.indexOf("?");
        if (question < 0) {
            sb.append('?');
        } else if (question != sb.length() - 1 && sb.charAt(sb.length() - 1) != '&') {
            sb.append('&');
        }
        // Key and value are percent-encoded by Uri.encode, so a space becomes "%20"; values are
        // turned into text with String.valueOf.
        sb.append(Uri.encode(key)).append('=').append(Uri.encode(String.valueOf(value)));
    }

    /**
     * Form encoding, unlike Uri.encode: a space becomes "+". Any exception is logged and the input
     * is returned unencoded.
     */
    public static String UrlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
            return value;
        }
    }

    /**
     * Returns an empty string, never null, when url is null or has no host part.
     */
    public static String getHost(String url) {
        String host = url != null ? Uri.parse(url).getHost() : null;
        return host != null ? host : "";
    }

    /**
     * A String comes back as it is, without JSON quotes, and maps go through JsonUtils. Other
     * values are wrapped by JSONObject.wrap, and the value's own toString is used when wrap gives
     * null.
     */
    public static String getJsonEscapedString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            return JsonUtils.mapToJson((Map<?, ?>) value).toString();
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String) {
            return value.toString();
        }
        Object wrapped = JSONObject.wrap(value);
        return String.valueOf(wrapped != null ? wrapped : value);
    }

    public static JSONObject mapToJson(Map<String, ?> map) {
        return JsonUtils.mapToJson(map);
    }

    public static Map<String, Object> transformJsonObjectToMap(JSONObject json) throws JSONException {
        return JsonUtils.INSTANCE.toMap(json);
    }

    public static List<Object> transformJsonArrayToList(JSONArray array) throws JSONException {
        return JsonUtils.INSTANCE.toList(array);
    }

    public static Date convertUtcToDate(String utc) {
        if (utc == null) {
            return null;
        }
        // A new formatter per call, because one SimpleDateFormat shared across threads can mix up
        // parse state. The pattern has no zone or fraction, so the text is read as UTC.
        // DateFormat.parse stops where the pattern ends, so trailing fractional seconds or a "Z"
        // are ignored, and unparseable text gives null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(utc);
        } catch (ParseException e) {
            LogUtils.e(TAG, "ParseException : ", e);
            return null;
        }
    }

    public static String getFullDateTimeForDateFormat(long timeMillis, String dateFormat) {
        return getFullDateTimeForDateFormat(timeMillis, dateFormat, Locale.getDefault());
    }

    /**
     * dateFormat is a SimpleDateFormat pattern; an invalid pattern throws
     * IllegalArgumentException.
     */
    public static String getFullDateTimeForDateFormat(long timeMillis, String dateFormat, Locale locale) {
        return new SimpleDateFormat(dateFormat, locale).format(new Date(timeMillis));
    }

    public static String getTimeZoneOffset() {
        // Uses the default zone's offset at this moment, so daylight saving is included; for
        // example, -330 minutes gives sign '-', then 5 hours and 30 minutes, "-05:30".
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    /**
     * Adds one hex digit (0-9, a-f) per loop from SecureRandom, so the result has exactly length
     * characters; a length of zero gives an empty string.
     */
    public static String getRandomHexString(int length) {
        StringBuilder sb = new StringBuilder(length);
        while (sb.length() < length) {
            sb.append(Integer.toHexString(sRandom.nextInt(16)));
        }
        return sb.toString();
    }

    public static String convertSizeToReducedSizeString(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB: 1536 gives "1.5 KB",
        // 1023 stays "1023 B", and sizes past 1024 TB stay in TB. Negative sizes are never divided
        // and print in bytes.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " B" : String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String getMimeType(String fileName) {
        // Guessed from the file name's extension alone; an unknown extension gives null.
        return fileName != null ? URLConnection.guessContentTypeFromName(fileName) : null;
    }

    public static int dpToPx(Context context, float dp) {
        // Scales by the display density and rounds: at density 2.0, 10.3 dp is 20.6 px, rounded to
        // 21.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static void startNcActivity(Activity activity, Class<?> fragmentClass, Bundle args) {
        activity.startActivity(buildNcActivityIntent(activity, NcActivity.class, fragmentClass, args));
    }

    public static void startNcSingleTopActivity(Activity activity, Class<?> fragmentClass, Bundle args) {
        Intent intent = buildNcActivityIntent(activity, NcSingleTopActivity.class, fragmentClass, args);
        // With SINGLE_TOP, an instance already on top receives the intent instead of a new one
        // starting.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * The fragment class travels as its name, and null args become an empty Bundle, so the
     * arguments extra is always present.
     */
    private static Intent buildNcActivityIntent(Activity activity, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, args != null ? args : new Bundle());
        return intent;
    }

    @SuppressWarnings("deprecation")
    public static void setSystemUI(Window window, boolean immersive) {
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        if (immersive) {
            // Immersive sticky mode hides the status and navigation bars, and the layout flags let
            // content draw behind them; bars swiped into view hide again by themselves.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // Clears every flag, which brings both bars back and also undoes the layout flags.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public static void setNotchScreen(Window window) {
        // Acts only from API 28, where cutout modes exist, and only when NcEnvironment reports a
        // notch.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !NcEnvironment.get().isNotchScreen()) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        // Short-edges mode lets the window extend into the cutout area on the short edges of the
        // screen.
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the framework's own dimension by name; returns 0 when the platform has no such
        // resource.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static void showAppStore(Activity activity, String packageName) {
        if (activity == null) {
            return;
        }
        try {
            // The store app's scheme is tried first; when nothing handles it the web page is
            // opened, and if that fails too the failure is only logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                LogUtils.e(TAG, "ActivityNotFoundException : ", e2);
            }
        }
    }

    public static boolean checkApiStatusBusy(NcDomain domain, NcCallback callback) {
        Pair<NcDomain, Boolean> status = ApiStatus.tryLock(domain);
        // When second is true the method returns false and the caller goes ahead; otherwise first
        // is reported as the running call and the caller gets an UNKNOWN error.
        if (status.second) {
            return false;
        }
        LogUtils.w(TAG, "API is busy[domain=%s, running=%s]", domain, status.first);
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(domain.getCode(), NcError.Error.UNKNOWN,
                    "API is busy. (" + status.first + " is running)"));
        }
        return true;
    }

    public static NcCallback wrapForReleaseApiStatusBusy(final NcDomain domain, final NcCallback callback) {
        return new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                // The lock is released before the wrapped callback runs, and also when that
                // callback is null.
                ApiStatus.releaseLock(domain);
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }
        };
    }

    public static void clearCookiesForDomain(String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(domain);
        if (cookies == null) {
            return;
        }
        // getCookie returns text such as "a=1; b=2"; each name before "=" is trimmed and rewritten
        // empty with an expiry in the past, which drops that cookie for the URL.
        for (String cookie : cookies.split(";")) {
            String name = cookie.split("=")[0].trim();
            if (!name.isEmpty()) {
                cookieManager.setCookie(domain, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            }
        }
        // flush writes the change to persistent storage instead of waiting for the next automatic
        // sync.
        cookieManager.flush();
    }

    public static void removeAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // The null callback means nothing is notified when removal finishes.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    public static String getCustomUserAgent() {
        String agent = System.getProperty("http.agent");
        // Appends the SDK token to the JVM's http.agent property; when the property is absent,
        // only the token is returned.
        return (agent != null ? agent + " " : "") + getSdkUserAgent();
    }

    public static String getCustomUserAgentForWebView(WebView webView) {
        return webView.getSettings().getUserAgentString() + " " + getSdkUserAgent();
    }

    private static String getSdkUserAgent() {
        // Token form: "ncmop/", then the SDK version, then app id and app version in parentheses,
        // joined by a slash.
        return "ncmop/" + NcPlatformSdk.getSdkVersionInternal()
                + " (" + NcPlatformSdk.getAppIdInternal() + "/" + NcPlatformSdk.getAppVersionInternal() + ")";
    }

    public static String getMacAddress(Context context, boolean withSeparator) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 is read; if it is absent or any exception occurs,
                // the result is null.
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : address) {
                    if (withSeparator && sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte becomes two lowercase hex digits, so six bytes give 12 characters,
                    // or 17 with colon separators.
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
        return null;
    }

    public static String getDeviceModel() {
        return NcDeviceUtils.getModel();
    }

    @SuppressWarnings("deprecation")
    public static String getCountryCode(Context context) {
        // Returns the whole locale string, language included, such as "en_US", not the country
        // alone.
        return context.getResources().getConfiguration().locale.toString();
    }

    public static String getMobileNetworkStrength(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength signalStrength = telephonyManager != null ? telephonyManager.getSignalStrength() : null;
        // getLevel is the coarse 0 to 4 level, returned as text; the result is null before API 28,
        // or when there is no telephony service or no reading.
        return signalStrength != null ? String.valueOf(signalStrength.getLevel()) : null;
    }

    public static long getDeviceMemorySize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return 0;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem is the total memory the kernel can use, in bytes; the result is 0 when the
        // service is missing.
        return memoryInfo.totalMem;
    }

    public static boolean isAppIsInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager != null
                ? activityManager.getRunningAppProcesses() : null;
        if (processes == null) {
            return true;
        }
        // The app counts as foreground only if a process of foreground importance lists this
        // package; an unknown process list counts as background.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || process.pkgList == null) {
                continue;
            }
            for (String packageName : process.pkgList) {
                if (packageName.equals(context.getPackageName())) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void hasAdidPermission(Context context, NcCallback callback) {
        // Before API 33 the permission is treated as held; from 33 on, the AD_ID permission must
        // be granted to this package.
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.getPackageManager().checkPermission(PERMISSION_AD_ID, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
        JSONObject data = new JSONObject();
        try {
            data.put(KEY_ADID_PERMISSION, hasPermission);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        // callback must be non-null; it always gets success, with the flag under
        // has_adid_permission.
        callback.onCompleted(NcResultBuilder.buildSuccess(data));
    }

    public static String getMetaDataFromManifest(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData != null ? info.metaData.get(name) : null;
            // Values of any type come back through String.valueOf, so numbers and booleans become
            // text; a missing key or bundle gives an empty string.
            return value != null ? String.valueOf(value) : "";
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "NameNotFoundException : ", e);
            return "";
        }
    }

    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            // file URIs already hold the path; content URIs are queried for the DATA column; any
            // other scheme gives null.
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every path; an empty result, a missing column or
        // a failed query gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
        return null;
    }
}
