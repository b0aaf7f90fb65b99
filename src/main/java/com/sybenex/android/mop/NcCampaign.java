package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.ApiStatus;
import com.sybenex.android.mop.internal.EventReceiverHandler;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.List;

public class NcCampaign {

	private static final String TAG = NcCampaign.class.getSimpleName();

    /**
     * 캠페인을 열어주는 메서드
     *
     * @param activity 호출자 Activity
     * @param placement 캠페인 MMP placement 키 값
     * @param callback showCampaigns 실행 결과 콜백
     */
    public static void showCampaigns(final Activity activity, final String placement, final NcCallback callback) {
        showCampaigns(activity, placement, callback, null);
    }

    /**
     * 캠페인을 열어주는 메서드
     *
     * @param activity 호출자 Activity
     * @param placement 캠페인 MMP placement 키 값
     * @param callback showCampaigns 실행 결과 콜백
     * @param meta MetaData. can be null.
     */
    public static void showCampaigns(final Activity activity, final String placement, final NcCallback callback, final MetaData meta) {
        MetaData apiMetaData = MetaData.get(meta).setApiInfo(TAG, "showCampaigns", NcDomain.NcCampaign_ShowCampaigns);
        // The wrapped callback records the result in the API log before the caller sees it.
        NcCallback apiLogCallback = ApiLogHelper.wrap(callback, apiMetaData);

        Validate v = new Validate(apiLogCallback, apiMetaData);
        v.addValidator(new NotNullValidator("activity", activity));
        v.addValidator(new NotEmptyValidator("placement", placement));

        // When validation fails, nothing reaches CampaignManager.
        if (!v.isValid())
            return;

        NcDomain domain = NcDomain.valueOf(apiMetaData.getApiDomain());
        // A second showCampaigns while one is still running stops here.
        if (Utils.checkApiStatusBusy(domain, apiLogCallback)) return;

        // The busy-releasing wrapper, not apiLogCallback, is handed on, so the busy status of this
        // domain is tied to the campaign's result.
        final NcCallback StatusReleasingCallback = Utils.wrapForReleaseApiStatusBusy(domain, apiLogCallback);
        CampaignManager.get().showCampaigns(activity,placement,StatusReleasingCallback,apiMetaData);
    }

	/**
	 * 캠페인 이벤트 핸들러를 설정하는 메서드.
	 *
	 * @param listener 새로 설정할 캠페인 이벤트 핸들러
	 */
	public static void setOnCampaignEventListener(OnCampaignEventListener listener) {
        setOnCampaignEventListener(listener, null);
	}

    /**
     * 캠페인 이벤트 핸들러를 설정하는 메서드.
     *
     * @param listener 새로 설정할 캠페인 이벤트 핸들러
     * @param meta MetaData. can be null.
     */
    public static void setOnCampaignEventListener(OnCampaignEventListener listener, final MetaData meta){
        final MetaData apiMetaData = MetaData.get(meta);
        final MetaData apiLogMeta = apiMetaData.setApiInfo(TAG, "setOnCampaignEventListener", NcDomain.NcCampaign_SetOnCampaignEventListener);

        // Built without a callback because this API reports none.
        Validate v = new Validate(apiLogMeta);
        v.addValidator(new NotNullValidator("onCampaignEventListener", listener));

        if (!v.isValid())
            return;

        EventReceiverHandler.setCampaignEventListener(listener);
        // Builds the stored listener's metadata from meta again, tagged
        // NcCampaign_OnCampaignEvent, apart from this call's log metadata.
        EventReceiverHandler.setCampaignEventMeta(MetaData.get(meta).
                setApiInfo(TAG, "setOnCampaignEventListener", NcDomain.NcCampaign_OnCampaignEvent));

        // This API has no callback to close the log, so it is ended here after the listener is
        // stored.
        ApiLogManager.get().end(apiLogMeta);
    }

    /**
     * 캠페인 placement 들을 전달해 캠페인들을 prefetch 하는 메서드.
     *
     * @param placements placement 목록
     * @param callback prefetch 실행 결과 콜백
     */
    public static void prefetchCampaigns(final List<String> placements, final NcCallback callback) {
        prefetchCampaigns(placements, callback, null);
    }

    /**
     * 캠페인 placement 들을 전달해 캠페인들을 prefetch 하는 메서드.
     *
     * @param placements placement 목록
     * @param callback prefetch 실행 결과 콜백
     * @param meta MetaData. can be null.
     */
    public static void prefetchCampaigns(final List<String> placements, final NcCallback callback, final MetaData meta) {
        MetaData apiMetaData = MetaData.get(meta).setApiInfo(TAG, "prefetchCampaigns", NcDomain.NcCampaign_PrefetchCampaigns);
        NcCallback apiLogCallback = ApiLogHelper.wrap(callback, apiMetaData);
        Validate v = new Validate(apiLogCallback, apiMetaData);

        // No validators are added, so a null or empty list still reaches CampaignManager. Only the
        // placements are logged.
        v.setLog("placements=%s", placements);

        if (!v.isValid())
            return;

        CampaignManager.get().prefetchCampaigns(placements, apiLogCallback, apiMetaData);
    }

    /**
     * 캠페인을 닫는 메서드
     *
     * @deprecated 더 이상 사용되지 않는 메서드,
     */
    @Deprecated
    public static void closeCampaign() {
        closeCampaign(null);
    }

    /**
     * 캠페인을 닫는 메서드
     *
     * @deprecated 더 이상 사용되지 않는 메서드,
     * @param meta MetaData. can be null.
     */
    @Deprecated
    public static void closeCampaign(final MetaData meta) {
        MetaData apiMetaData = MetaData.get(meta).setApiInfo(TAG, "closeCampaign", NcDomain.NcCampaign_CloseCampaign);
        // A null callback is still wrapped so the API log records this call.
        final NcCallback callback = ApiLogHelper.wrap(null, apiMetaData);
        Validate v = new Validate(callback, apiMetaData);

        if (!v.isValid())
            return;

        // Releases the lock held for NcCampaign_ShowCampaigns, so a later showCampaigns is not
        // refused as busy.
        NcDomain domain = NcDomain.NcCampaign_ShowCampaigns;
        if (ApiStatus.isLocked(domain))
            ApiStatus.releaseLock(domain);
        CampaignManager.get().closeCampaign();
    }

	public interface NcCampaignCallback {
		void showNativeCampaign(NcJSONObject json);
		void onComplete(NcJSONObject json);
	}
}
