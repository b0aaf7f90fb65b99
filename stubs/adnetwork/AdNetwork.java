/*
 * Stand-in for the ad network SDK (ads, its consent form and its ad inspector), an ad service outside
 * the project that a host app bundles. Plain and in memory: initialize, then load an ad unit (it is
 * loaded once the main looper runs), show it once in a dialog ("Close", button1, after the ad: watched
 * to its end; back: closed before its end), the consent form (button1 agree, button2 disagree, back
 * leaves it unanswered) and the inspector (the loaded ad units). Each action is printed ("= ad ...").
 */
package adnetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AdNetwork {
    /** The answer of an action: ok, and what it gave (or why it failed). */
    public interface Callback {
        void onDone(boolean ok, String result);
    }

    private static final Set<String> loaded = ConcurrentHashMap.newKeySet();
    /** "agreed" or "disagreed"; null while the user was not asked. */
    private static volatile String consent;

    private AdNetwork() {
    }

    public static void initialize(Context context, Callback callback) {
        System.out.println("= ad initialize");
        callback.onDone(true, null);
    }

    public static void load(final String adUnitId, final Callback callback) {
        System.out.println("= ad load " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded.add(adUnitId);
            callback.onDone(true, adUnitId);
        });
    }

    public static void show(Activity activity, final String adUnitId, final Callback callback) {
        System.out.println("= ad show " + adUnitId);
        if (!loaded.remove(adUnitId)) {
            callback.onDone(false, "no ad loaded for " + adUnitId);
            return;
        }
        final boolean[] watched = {false};
        new AlertDialog.Builder(activity).setMessage("Ad " + adUnitId)
                .setPositiveButton("Close", (d, w) -> watched[0] = true)
                .setOnDismissListener(d -> callback.onDone(watched[0], watched[0] ? "watched" : "closed before its end"))
                .show();
    }

    public static void clear() {
        System.out.println("= ad clear");
        loaded.clear();
    }

    public static void openInspector(Activity activity, final Callback callback) {
        System.out.println("= ad inspector");
        new AlertDialog.Builder(activity).setMessage("Loaded ad units: " + loaded)
                .setPositiveButton("Close", null)
                .setOnDismissListener(d -> callback.onDone(true, null))
                .show();
    }

    public static boolean isConsentRequired() {
        return consent == null;
    }

    public static String getConsent() {
        return consent;
    }

    public static void showConsentForm(Activity activity, final Callback callback) {
        System.out.println("= ad consent form");
        final String[] answer = {null};
        new AlertDialog.Builder(activity).setMessage("Personalised ads?")
                .setPositiveButton("Agree", (d, w) -> answer[0] = "agreed")
                .setNegativeButton("Disagree", (d, w) -> answer[0] = "disagreed")
                .setOnDismissListener(d -> {
                    consent = answer[0] != null ? answer[0] : consent;
                    callback.onDone(answer[0] != null, answer[0]);
                })
                .show();
    }
}
