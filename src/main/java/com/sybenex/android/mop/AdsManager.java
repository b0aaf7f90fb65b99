/*
 * Wraps the ad network for the SDK. initialize fetches the app's ad configuration from the server,
 * then initializes the network and keeps the placement map. load and checkLoaded track which
 * placements hold a ready ad in a shared map, and showAd reports a try to the server, shows the ad
 * and reports its end. The other calls depend on initialize having stored placements first: load
 * answers NOT_INITIALIZED until then, and showAd reads the map directly. clear resets the loaded
 * state, and the consent methods query the network or show its form.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.AdsRequest;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONObject;


import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import adnetwork.AdNetwork;

/**
 * Ads through the ad network: the app's ad configuration (placement -> ad unit) read at initialize,
 * the loaded state per placement, and the try / complete / fail reports around each shown ad.
 */
class AdsManager extends BaseManager {
    /**
     * Lazily created singleton. It is volatile so the double-checked locking in get() hands other
     * threads a fully built instance.
     */
    private static volatile AdsManager instance;

    /** placement -> ad unit id; null until initialize read the configuration. */
    private volatile JSONObject placements;
    /**
     * Maps each placement to whether its last load succeeded. Network callbacks write it,
     * checkLoaded and showAd read it, and showAd sets it back to false once a try is accepted, so
     * each load allows one show.
     */
    private final Map<String, Boolean> loaded = new ConcurrentHashMap<>();

    private AdsManager() {
    }

    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * saw null from each creating an instance.
     */
    static AdsManager get() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }

    void initialize(final Activity activity, final NcCallback callback, final MetaData metaData) {
        // The server configuration comes first, then the network; the callback hears success only
        // after both have answered, and the network's own ok flag is not consulted.
        AdsRequest.getAdsConfiguration(NcPlatformSdk.getAppIdInternal(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(final HttpResponse response) {
                AdNetwork.initialize(activity, (ok, result) -> {
                    // placements is set only here, inside the network's init callback, so load
                    // answers NOT_INITIALIZED until the network has answered.
                    placements = response.getData().optJSONObject("placements");
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                });
            }

            @Override
            public void onError(HttpResponse response) {
                // A configuration error skips network initialization entirely and leaves
                // placements null.
                getListener(callback, metaData, false).onError(response);
            }
        }).execute(metaData);
    }

    /**
     * Loads each placement's ad; answers {"placements":{placement: loaded}} once all have answered.
     */
    void load(String[] names, final NcCallback callback, final MetaData metaData) {
        if (placements == null) {
            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NOT_INITIALIZED));
            return;
        }
        final NcJSONObject states = new NcJSONObject();
        // Counts the placements still waiting. Whichever callback brings it to zero sends the
        // combined answer, whatever order the network answers in.
        final AtomicInteger left = new AtomicInteger(names.length);
        for (final String name : names) {
            // A name missing from the configuration gives null, which is answered as not loaded
            // without asking the network.
            String adUnitId = placements.optString(name, null);
            AdNetwork.Callback done = (ok, result) -> {
                loaded.put(name, ok);
                // states is shared by callbacks that may run on different threads, so puts to it
                // are serialized on the object itself.
                synchronized (states) {
                    states.put(name, ok);
                }
                // Example: names {"a","b"} start left at 2. The first answer brings it to 1 and
                // sends nothing; the second brings it to 0 and sends
                // {"placements":{"a":true,"b":false}}.
                if (left.decrementAndGet() == 0) {
                    NcJSONObject data = new NcJSONObject();
                    data.put("placements", states);
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            };
            if (adUnitId == null) {
                // Answered synchronously, so a placement with no ad unit still counts down left.
                done.onDone(false, "no ad unit");
            } else {
                AdNetwork.load(adUnitId, done);
            }
        }
    }

    void checkLoaded(String placement, NcCallback callback) {
        NcJSONObject data = new NcJSONObject();
        data.put("placement", placement);
        // Unknown placements and failed loads both report false, since only a stored TRUE counts
        // as loaded.
        data.put("is_loaded", Boolean.TRUE.equals(loaded.get(placement)));
        callback.onCompleted(NcResultBuilder.buildSuccess(data));
    }

    /**
     * A loaded placement's ad shows once: tried on the server, shown, then completed when watched to
     * its end (answering the completed try) or failed (answering USER_CANCELED with the network's
     * reason). The network's answer comes back through SHOW_REWARD_AD.
     */
    void showAd(final Activity activity, final String placement, Map<String, Object> extraData,
                final NcCallback callback, final MetaData metaData) {
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            // With no session the call goes down the logout path and sends no server try.
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }
        // Same rule as checkLoaded: a null or false entry refuses the show with NO_DATA.
        if (!Boolean.TRUE.equals(loaded.get(placement))) {
            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NO_DATA, placement + " is not loaded."));
            return;
        }
        // Extra data from the caller travel with the try request; null sends an empty object.
        NcJSONObject params = extraData == null ? new NcJSONObject() : new NcJSONObject(extraData);
        AdsRequest.tryAd(session, NcPlatformSdk.getAppIdInternal(), placement, params, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // Kept so that the end report refers to this try.
                final String adTryId = response.getData().optString("ad_try_id");
                // Cleared as soon as the server accepts the try, before the ad shows, so a second
                // showAd for this placement needs a new load.
                loaded.put(placement, false);
                // Registered before show so that the network's answer, relayed through
                // executeCallback, finds a handler; data[0] is the completed flag and data[1] the
                // network's result text.
                InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.SHOW_REWARD_AD, data -> {
                    final boolean completed = (boolean) data[0];
                    final String result = (String) data[1];
                    // The end is reported to the server whether or not the ad was completed. Only
                    // after that does the caller get success or USER_CANCELED.
                    AdsRequest.endAd(session, adTryId, completed, new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse end) {
                            callback.onCompleted(completed ? NcResultBuilder.buildSuccess(end.getData())
                                    : NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED, result));
                        }

                        @Override
                        public void onError(HttpResponse end) {
                            getListener(callback, metaData).onError(end);
                        }
                    }).execute(metaData);
                    return null;
                });
                // Passes the placement's ad unit id from the stored configuration. The network
                // callback only forwards ok and result to the handler registered above.
                AdNetwork.show(activity, placements.optString(placement),
                        (ok, result) -> InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.SHOW_REWARD_AD, ok, result));
            }

            @Override
            public void onError(HttpResponse response) {
                getListener(callback, metaData).onError(response);
            }
        }).execute(metaData);
    }

    void clear(NcCallback callback) {
        // Forgets every placement's loaded state, so checkLoaded answers false and showAd refuses
        // until the placements are loaded again.
        loaded.clear();
        AdNetwork.clear();
        callback.onCompleted(NcResultBuilder.buildSuccess());
    }

    void openAdInspector(Activity activity, final NcCallback callback) {
        // The inspector's outcome is ignored; the caller always gets a plain success once the
        // inspector answers.
        AdNetwork.openInspector(activity, (ok, result) -> callback.onCompleted(NcResultBuilder.buildSuccess()));
    }

    /**
     * Shows the network's consent form when consent is required or forced: {"consent_status":
     * "agreed"|"disagreed"}; the form left unanswered is USER_CANCELED.
     */
    void showConsent(Activity activity, boolean isForced, final NcCallback callback, final MetaData metaData) {
        // Without force, and when consent is not required, the current consent status is returned
        // without showing the form.
        if (!isForced && !AdNetwork.isConsentRequired()) {
            callback.onCompleted(NcResultBuilder.buildSuccess(consent(AdNetwork.getConsent())));
            return;
        }
        AdNetwork.showConsentForm(activity, (ok, result) -> callback.onCompleted(ok ? NcResultBuilder.buildSuccess(consent(result))
                : NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED)));
    }

    void checkConsentRequired(NcCallback callback) {
        NcJSONObject data = new NcJSONObject();
        // Read from the network on each call rather than cached.
        data.put("consent_required", AdNetwork.isConsentRequired());
        callback.onCompleted(NcResultBuilder.buildSuccess(data));
    }

    /**
     * Wraps a status string as {"consent_status": status}.
     */
    private static NcJSONObject consent(String status) {
        NcJSONObject data = new NcJSONObject();
        data.put("consent_status", status);
        return data;
    }
}
