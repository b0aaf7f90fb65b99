package com.sybenex.android.mop;

import android.content.Context;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static entry points for Google store payment APIs. Each one tags MetaData with its API name and
 * domain and wraps the callback before validating. This way validation failures are logged and
 * reported through the wrapped callback.
 */
public class NcPaymentV2 {
    private static final String TAG = NcPaymentV2.class.getSimpleName();

    private NcPaymentV2() {
    }

    /**
     * 구글 스토어에 등록되어있는 상품 목록을 조회합니다.<br/>
     *
     * @param goodsKeys 조회할 인앱 상품의 목록
     * @param goodsType 조회할 상품 타입
     * @param callback  실행결과 콜백
     */
    public static void getItems(List<String> goodsKeys, int goodsType, NcCallback callback) {
        getItems(goodsKeys, goodsType, callback, null);
    }

    /**
     * goodsKeys must be non-empty and goodsType must pass checkGoodsType before the request is
     * handed to GooglePaymentManager.
     */
    public static void getItems(List<String> goodsKeys, int goodsType, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getItems", NcDomain.NcPaymentV2_GetItems);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKeys=%s, goodsType=%d", goodsKeys, goodsType);
        validate.addValidator(new NotEmptyValidator("goodsKeys", goodsKeys));
        if (!validate.isValid()) {
            return;
        }
        // The goodsType error result carries the domain just set on metaData and goes straight to
        // the wrapped callback.
        NcResult result = checkGoodsType(goodsType, metaData.getApiDomain());
        if (result.hasError()) {
            callback.onCompleted(result);
            return;
        }
        GooglePaymentManager.get().runGetItems(goodsKeys, goodsType, callback, metaData);
    }

    /**
     * 결제 내역 복구를 진행합니다.
     *
     * @param callback NcCallback
     */
    public static void restore(NcCallback callback) {
        restore(false, null, callback, null);
    }

    /**
     * 결제 내역 복구를 진행합니다.
     *
     * @param extraData 추가 데이터
     * @param callback  NcCallback
     */
    public static void restore(Map<String, Object> extraData, NcCallback callback) {
        restore(false, extraData, callback, null);
    }

    /**
     * 결제 내역 복구를 진행합니다.
     *
     * @param refundOnly 환불 처리만 진행할지 여부
     * @param extraData  추가 데이터
     * @param callback   NcCallback
     */
    public static void restore(boolean refundOnly, Map<String, Object> extraData, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "restore", NcDomain.NcPaymentV2_Restore);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("refundOnly=%s, extraData=%s", refundOnly, extraData);
        if (!validate.isValid()) {
            return;
        }

        GooglePaymentManager.get().runRestore(refundOnly, extraData, callback, metaData);
    }

    /**
     * 같은 상품을 repeatCount 회 반복 결제합니다.
     *
     * @param context     Activity Context
     * @param goodsKey    결제할 상품의 ID
     * @param repeatCount 결제 횟수 (MIN:1 ~ MAX:100)
     * @param callback    {@link NcCallback} 콜백 메소드
     */
    public static void purchaseRepeatedly(Context context, String goodsKey, int repeatCount, Map<String, Object> extraData, NcCallback callback) {
        purchaseRepeatedly(context, goodsKey, repeatCount, extraData, callback, null);
    }

    /**
     * 같은 상품을 repeatCount 회 반복 결제합니다.
     *
     * @param context     Activity Context
     * @param goodsKey    결제할 상품의 ID
     * @param repeatCount 결제 횟수 (MIN:1 ~ MAX:100)
     * @param callback    {@link NcCallback} 콜백 메소드
     */
    public static void purchaseRepeatedly(Context context, String goodsKey, int repeatCount, Map<String, Object> extraData, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "purchaseRepeatedly", NcDomain.NcPaymentV2_PurchaseRepeatedly);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKey=%s, repeatCount=%d, extraData=%s", goodsKey, repeatCount, extraData);
        validate.addValidator(new NotNullValidator("context", context));
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        // repeatCount is bounded to 1..100, matching the documented range.
        validate.addValidator(new RangeValidator("repeatCount", repeatCount).setMin(1).setMax(100));
        if (!validate.isValid()) {
            return;
        }

        // The single goodsKey is wrapped in a list because runPurchaseRepeatedly takes a list of
        // keys.
        ArrayList<String> goodsKeyList = new ArrayList<>();
        goodsKeyList.add(goodsKey);

        // Events go to the listener registered through NcPlatformSdk, whether or not the caller
        // (the Unity bridges always do) passed metadata.
        GooglePaymentManager.get().runPurchaseRepeatedly(context, goodsKeyList, repeatCount, extraData, callback, metaData, true);
    }

    /**
     * 전달된 정보를 이용해 구글 스토어 결제 프로세스를 거쳐 상품의 결제를 진행합니다.
     *
     * @param context   Activity Context
     * @param goodsKey  결제할 상품의 ID
     * @param goodsType 결제할 상품 타입
     * @param callback  {@link NcCallback} 콜백 메소드
     */
    public static void purchase(Context context, String goodsKey, int goodsType, Map<String, Object> extraData, NcCallback callback) {
        purchase(context, goodsKey, goodsType, extraData, callback, null);
    }
    /**
     * Same checks as getItems for goodsType (only 1 or 3), plus a non-null context and a non-empty
     * goodsKey.
     */
    public static void purchase(Context context, String goodsKey, int goodsType, Map<String, Object> extraData, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "purchase", NcDomain.NcPaymentV2_Purchase);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKey=%s, goodsType=%d, extraData=%s", goodsKey, goodsType, extraData);
        validate.addValidator(new NotNullValidator("context", context));
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        if (!validate.isValid()) {
            return;
        }
        NcResult result = checkGoodsType(goodsType, metaData.getApiDomain());
        if (result.hasError()) {
            callback.onCompleted(result);
            return;
        }
        GooglePaymentManager.get().runPurchase(context, goodsKey, goodsType, extraData, callback, metaData);
    }



    /**
     * 비정상 환불 안내를 표시합니다.
     *
     * @param context
     * @param callback {@link NcCallback} 콜백 메소드
     */
    public static void showAbnormalRefund(Context context, NcCallback callback) {
        showAbnormalRefund(context, callback, null);
    }

    /**
     * 비정상 환불 안내를 표시합니다.
     *
     * @param context
     * @param callback {@link NcCallback} 콜백 메소드
     */
    public static void showAbnormalRefund(Context context, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showAbnormalRefund", NcDomain.NcPaymentV2_ShowAbnormalRefund);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("context", context));
        if (!validate.isValid()) {
            return;
        }
        GooglePaymentManager.get().showAbnormalRefund(context, callback, metaData);
    }

    /**
     * 구매하기 위한 상품타입이 지원되는 상품타입(1, 3)인지 확인합니다.
     *
     * @param goodsType 구매하기 위한 상품타입
     * @return goodsType이 유효하지 않으면 에러 결과를 반환합니다.
     */

    private static NcResult checkGoodsType(int goodsType, int domain) {
        if (goodsType != 1 && goodsType != 3) {
            return NcResultBuilder.buildError(domain, NcError.Error.ITEM_TYPE_NOT_SUPPORTED);
        }
        return NcResultBuilder.buildSuccess();
    }

    /**
     * 테스트용으로 완료되지 않은 주문을 생성합니다.
     *
     * @param context
     */
    private static void makeUnfinishedOrder(Context context, String goodsKey, int goodsType, Map<String, Object> extraData, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "purchase", NcDomain.NcPaymentV2_Purchase);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKey=%s, goodsType=%d, extraData=%s", goodsKey, goodsType, extraData);
        validate.addValidator(new NotNullValidator("context", context));
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        validate.addValidator(new RangeValidator("goodsType", goodsType).setMin(1).setMax(4));
        if (!validate.isValid()) {
            return;
        }

        GooglePaymentManager.get().makeUnfinishedOrderForTest(context, goodsKey, goodsType, extraData, callback, metaData);
    }

    /**
     * 상품의 구매 상태를 조회합니다.
     *
     * @param goodsKey
     * @param goodsType
     */
    private static void getPurchaseState(String goodsKey, int goodsType, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getItemsWithType", NcDomain.NcPaymentV2_GetItems);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKey=%s", goodsKey);
        validate.addValidator(new NotEmptyValidator("goodsKeys", goodsKey));
        validate.addValidator(new RangeValidator("goodsType", goodsType).setMin(1).setMax(4));
        if (!validate.isValid()) {
            return;
        }

        GooglePaymentManager.get().runGetPurchaseState(goodsKey, goodsType, callback, metaData);
    }


    /**
     * 세션 확인 없이 구글 스토어에 등록되어있는 상품 목록을 조회합니다.
     *
     * @param goodsKeys
     * @param goodsType
     * @param callback
     */
    private static void getItemsWithoutSession(List<String> goodsKeys, int goodsType, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getItems", NcDomain.NcPaymentV2_GetItems);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData, false);
        validate.setLog("goodsKeys=%s, goodsType=%d", goodsKeys, goodsType);
        validate.addValidator(new NotEmptyValidator("goodsKeys", goodsKeys));
        if (!validate.isValid()) {
            return;
        }
        NcResult result = checkGoodsType(goodsType, metaData.getApiDomain());
        if (result.hasError()) {
            callback.onCompleted(result);
            return;
        }
        GooglePaymentManager.get().runGetItems(false, goodsKeys, goodsType, callback, metaData);
    }
}
