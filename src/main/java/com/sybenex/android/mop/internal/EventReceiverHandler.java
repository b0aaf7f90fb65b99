/*
 * Static registry of the game's event listeners, each paired with its log metadata. The setters
 * store them for the whole process, and the two onReceive overloads read them back when an event
 * arrives. Each delivery is first logged under the metadata paired with the listener and then
 * passed on. An event with no matching listener registered is dropped.
 */
package com.sybenex.android.mop.internal;

import android.net.Uri;

import com.sybenex.android.mop.ApiLogManager;
import com.sybenex.android.mop.CampaignManager;
import com.sybenex.android.mop.Constants;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.OnCampaignEventListener;
import com.sybenex.android.mop.OnPurchaseRepeatedlyEventListener;
import com.sybenex.android.mop.OnWebViewEventListener;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * Hands events raised inside the SDK to the listeners the game registered: custom values a web
 * page sends as ncmop://custom_value?values=<value> (type Constants.RECEIVER_WEB_VEIW) and
 * repeated-purchase results (type Constants.RECEIVER_PURCHASE_REPEATEDLY).
 */
public class EventReceiverHandler {
    private static final String TAG = EventReceiverHandler.class.getSimpleName();

    /**
     * Each listener is replaced wholesale on every set call, and passing null unregisters it.
     */
    private static OnWebViewEventListener sWebViewEventListener;
    private static MetaData sWebViewEventMeta;
    /**
     * Unlike the other two listeners, the campaign listener and its metadata are set by separate
     * calls.
     */
    private static OnCampaignEventListener sCampaignEventListener;
    private static MetaData sCampaignEventMeta;
    private static OnPurchaseRepeatedlyEventListener sPurchaseRepeatedlyEventListener;
    private static MetaData sPurchaseRepeatedlyEventMeta;

    private EventReceiverHandler() {
    }

    public static void setWebViewEventListener(OnWebViewEventListener listener, MetaData meta) {
        sWebViewEventListener = listener;
        sWebViewEventMeta = meta;
    }

    public static void setCampaignEventListener(OnCampaignEventListener listener) {
        sCampaignEventListener = listener;
    }

    public static void setCampaignEventMeta(MetaData meta) {
        sCampaignEventMeta = meta;
    }

    public static void setPurchaseRepeatedlyEventListener(OnPurchaseRepeatedlyEventListener listener, MetaData meta) {
        sPurchaseRepeatedlyEventListener = listener;
        sPurchaseRepeatedlyEventMeta = meta;
    }

    public static void onReceive(int type, Uri uri) {
        // Ignores any other type, a null URI, and any host other than CUSTOM_VALUE_NAME, compared
        // without regard to case.
        if (type != Constants.RECEIVER_WEB_VEIW || uri == null
                || !Constants.CUSTOM_VALUE_NAME.equalsIgnoreCase(uri.getHost())) {
            return;
        }
        // Null when the URI has no such parameter, and that null is passed on as the value.
        String customValue = uri.getQueryParameter(Constants.CUSTOM_VALUE_PARAMETER);
        LogUtils.d(TAG, "onReceive custom value: %s", customValue);

        // a campaign page's value goes to the campaign listener, any other page's to the web view listener
        boolean campaign = CampaignManager.get().isCampaignShown();
        // Each field is read once into a local, so the null check and the call use the same
        // listener even if a setter runs in between.
        OnWebViewEventListener webViewListener = sWebViewEventListener;
        if (webViewListener != null && !campaign) {
            logEvent(sWebViewEventMeta, customValue);
            webViewListener.onCustomValueEvent(customValue);
        }
        OnCampaignEventListener campaignListener = sCampaignEventListener;
        if (campaignListener != null && campaign) {
            logEvent(sCampaignEventMeta, customValue);
            campaignListener.onCustomValueEvent(customValue);
        }
    }

    /**
     * Delivers only for RECEIVER_PURCHASE_REPEATEDLY with isEventEnabled set and a listener
     * registered; the listener gets the domain and the data as JSON text.
     */
    public static void onReceive(int type, int apiDomain, NcJSONObject data, boolean isEventEnabled) {
        OnPurchaseRepeatedlyEventListener listener = sPurchaseRepeatedlyEventListener;
        if (type != Constants.RECEIVER_PURCHASE_REPEATEDLY || !isEventEnabled || listener == null) {
            return;
        }
        // Null data reaches the listener as "".
        String jsonData = data != null ? data.toString() : "";
        logEvent(sPurchaseRepeatedlyEventMeta, jsonData);
        listener.onCustomValueEvent(apiDomain, jsonData);
    }

    /**
     * Logs only when ApiLogManager reports the given metadata as active.
     */
    private static void logEvent(MetaData meta, String value) {
        if (ApiLogManager.get().isActive(meta)) {
            ApiLogManager.get().event(meta, new String[]{"value"}, value);
        }
    }
}
