/*
 * Fetches campaigns for a placement, either on demand or ahead of time into an in-memory cache,
 * and either shows them in the web view or returns them as data. Trial campaigns are recorded in
 * preferences when shown, and getCampaign sends those keys with each later request.
 * campaignActivity tracks the activity hosting an open web campaign, which isCampaignShown and
 * closeCampaign act on.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * Campaigns by placement (/campaigns/v1.0/{placement}). A campaign whose data has a "url" is a web
 * campaign and is shown in the SDK web view; any other campaign data is returned for the game to
 * show itself. Prefetched campaigns are kept until shown. The keys of trial campaigns shown (the
 * except-campaign data NcPreference keeps) go with each request as except_campaign_keys.
 */
public class CampaignManager extends BaseManager {
    private static final String TAG = CampaignManager.class.getSimpleName();

    private static final String KEY_URL = "url";
    private static final String KEY_PLACEMENTS = "placements";
    private static final String KEY_CAMPAIGN_KEY = "campaign_key";
    private static final String KEY_TRIAL_TYPE = "trial_type";
    private static final String KEY_EXCEPT = "except_campaign_keys";
    /**
     * Tag under which PlatformSdkManager shows the in-app web view.
     */
    private static final String WEB_VIEW_TAG = "NcWebViewFragment";

    private static volatile CampaignManager instance;

    /**
     * Maps each placement to campaign data fetched by prefetchCampaigns. An entry is removed when
     * it is shown, so each prefetch serves one showCampaigns call.
     */
    private final Map<String, NcJSONObject> prefetched = new ConcurrentHashMap<>();
    /**
     * Weak, so an open campaign does not keep its activity alive. It refers to null whenever no
     * web campaign is open.
     */
    private WeakReference<Activity> campaignActivity = new WeakReference<>(null);

    private CampaignManager() {
    }

    public static CampaignManager get() {
        if (instance == null) {
            synchronized (CampaignManager.class) {
                if (instance == null) {
                    instance = new CampaignManager();
                }
            }
        }
        return instance;
    }

    public void showCampaigns(final Activity activity, String placement, final NcCallback callback, final MetaData metaData) {
        // Uses remove rather than get, so a prefetched campaign is used at most once and the next
        // call fetches a fresh one.
        NcJSONObject cached = prefetched.remove(placement);
        if (cached != null) {
            showCampaign(activity, cached, callback, metaData);
            return;
        }

        getCampaign(placement, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // A response without data becomes an empty campaign, which has no url and is
                // answered as success with empty data.
                showCampaign(activity, response.getData() != null ? response.getData() : new NcJSONObject(), callback, metaData);
            }

            @Override
            public void onError(HttpResponse response) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
            }
        }, metaData);
    }

    /**
     * Fetches the placements one after another; the first error ends it. On success the data
     * lists the placements now kept.
     */
    public void prefetchCampaigns(List<String> placements, NcCallback callback, MetaData metaData) {
        // The list is copied so that the caller's own changes cannot shift indexes during the
        // chained requests. A null list becomes empty, which answers at once with an empty
        // placements array.
        prefetchNext(placements != null ? new ArrayList<>(placements) : new ArrayList<String>(), 0, callback, metaData);
    }

    private void prefetchNext(final List<String> placements, final int index, final NcCallback callback, final MetaData metaData) {
        // Example: ["a","b"] fetches a at index 0, then b at index 1, then at index 2 answers
        // {"placements":["a","b"]}.
        if (index >= placements.size()) {
            NcJSONObject result = new NcJSONObject();
            result.put(KEY_PLACEMENTS, new JSONArray(placements));
            callback.onCompleted(NcResultBuilder.buildSuccess(result));
            return;
        }

        final String placement = placements.get(index);
        getCampaign(placement, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                prefetched.put(placement, response.getData() != null ? response.getData() : new NcJSONObject());
                // The next request starts only after this one answers, so requests never overlap.
                // Placements stored before a later error stay cached.
                prefetchNext(placements, index + 1, callback, metaData);
            }

            @Override
            public void onError(HttpResponse response) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
            }
        }, metaData);
    }

    public boolean isCampaignShown() {
        return campaignActivity.get() != null;
    }

    /**
     * Closes the web campaign on screen, if any.
     */
    public void closeCampaign() {
        Activity activity = campaignActivity.get();
        // Cleared before the checks, so isCampaignShown is false afterwards even if the activity
        // is already gone.
        campaignActivity = new WeakReference<>(null);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(WEB_VIEW_TAG);
        // Only a DialogFragment under the web-view tag is dismissed. Allowing state loss lets the
        // dismiss go through even after the activity has saved its state.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * A web campaign answers once its web view is closed, with the campaign data.
     */
    private void showCampaign(Activity activity, final NcJSONObject campaign, final NcCallback callback, MetaData metaData) {
        // A trial campaign is shown once: its key is kept and excepted from later requests.
        if (campaign.optInt(KEY_TRIAL_TYPE) > 0) {
            // Recorded with the trial type and current time before the url check, so a trial
            // campaign is excepted whether it opens as a web campaign or is returned as data.
            NcPreference.putExceptCampaignData(campaign.optString(KEY_CAMPAIGN_KEY), campaign.optInt(KEY_TRIAL_TYPE), System.currentTimeMillis());
        }
        String url = campaign.optString(KEY_URL);
        if (TextUtils.isEmpty(url)) {
            callback.onCompleted(NcResultBuilder.buildSuccess(campaign));
            return;
        }

        campaignActivity = new WeakReference<>(activity);
        PlatformSdkManager.get().openWebView(activity, url, false, false, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                // Cleared on every close, so isCampaignShown turns false whether the web view
                // ended normally or with an error.
                campaignActivity = new WeakReference<>(null);
                // An error from the web view is passed through; otherwise the caller gets the
                // campaign data rather than the web view's result.
                callback.onCompleted(result.hasError() ? result : NcResultBuilder.buildSuccess(campaign));
            }
        }, metaData);
    }

    /**
     * Sent with the session when logged in, otherwise with the app token.
     */
    private void getCampaign(String placement, BaseHttpRequest.Listener listener, MetaData metaData) {
        String session = NcPreference.getSession();
        // With no session the request goes out with an app token whose value is null.
        NcAccessToken accessToken = TextUtils.isEmpty(session)
                ? new NcAccessToken(NcAccessToken.Type.APP, null)
                : new NcAccessToken(NcAccessToken.Type.SESSION, session);
        // Example: kept keys k1 and k2 give except_campaign_keys=k1,k2; with no kept keys the
        // parameter is sent with an empty value.
        String except = TextUtils.join(",", NcPreference.getExceptCampaignData().keySet());
        // The placement is URL-encoded into the path, so a name with reserved characters is not
        // split across the URL.
        new NcHttpRequest(NcHttpRequest.Method.GET, Utils.addParameterToUrl(Constants.ApiUri.CAMPAIGNS + Utils.UrlEncode(placement),
                Collections.singletonMap(KEY_EXCEPT, except)), null,
                accessToken, listener).execute(metaData);
    }
}
