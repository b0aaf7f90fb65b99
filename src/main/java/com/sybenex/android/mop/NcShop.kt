package com.sybenex.android.mop

import android.content.Context

import com.sybenex.android.mop.internal.validate.NotEmptyValidator
import com.sybenex.android.mop.internal.validate.NotNullValidator
import com.sybenex.android.mop.internal.validate.RangeValidator
import com.sybenex.android.mop.internal.validate.Validate

import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * Every entry point follows one sequence: tag the metadata, wrap the callback, validate, then call
 * ShopManager. A failed check returns at once, and ShopManager is never reached.
 */
object NcShop {
    private val TAG = "NcShop"

    /**
     * 결제 이상자 일 때 경고 다이얼로그창 표시
     *
     * @param context [android.app.Activity] context
     * @param displayType 표시 타입
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun showAbnormalRefundAlert(context: Context?, displayType: Int, callback: NcCallback?, meta: MetaData? = null) {
        var meta = meta
        // setApiInfo must run before ApiLogHelper.wrap and Validate, because both take this meta
        // and need the tag, method name and domain already set.
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "showAbnormalRefundAlert",
            NcDomain.NcShop_ShowAbnormalRefundAlert
        )
        // From here on, results and validation failures go through this wrapped listener, not the
        // raw callback.
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        // The validator gets the listener, so a failed check is reported to the callback. The
        // method itself only returns.
        val validate = Validate(listener, meta)
        validate.addValidator(NotNullValidator("context", context))
        if (!validate.isValid()) {
            return
        }
        // The domain comes from the name setApiInfo just stored, so the busy check is keyed to
        // this API's own domain.
        val domain = NcDomain.valueOf(meta.apiDomain)
        // Only the two dialog APIs check busy status. A second call for the same domain while the
        // first is still busy stops here.
        if (Utils.checkApiStatusBusy(domain, listener)) {
            return
        }
        // ShopManager gets this wrapped listener instead of listener. Passing listener directly
        // would skip whatever the wrapper does for the busy status of this domain.
        val internal = Utils.wrapForReleaseApiStatusBusy(domain, listener)
        // The !! cannot fail, because the NotNullValidator above already returned on a null
        // context.
        ShopManager.showAbnormalRefundAlert(context!!, displayType, internal, meta)
    }

    /**
     * 이상자 주문복원 제한 기간 내 인지 체크
     *
     * @param context [android.app.Activity] context
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun showAbnormalRefundRestriction(context: Context?, callback: NcCallback?, meta: MetaData? = null) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "showAbnormalRefundRestriction",
            NcDomain.NcShop_ShowAbnormalRefundRestriction
        )
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        validate.addValidator(NotNullValidator("context", context))
        if (!validate.isValid()) {
            return
        }
        // Same domain lookup as in showAbnormalRefundAlert, so the busy check applies to this
        // API's own domain.
        val domain = NcDomain.valueOf(meta.apiDomain)
        if (Utils.checkApiStatusBusy(domain, listener)) {
            return
        }
        // The wrapped listener is passed on, as in showAbnormalRefundAlert.
        val internal = Utils.wrapForReleaseApiStatusBusy(domain, listener)
        ShopManager.showAbnormalRefundRestriction(context!!, internal, meta)
    }

    /**
     * 결제 이상자용 문구 정보
     *
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun getAbnormalRefundPolicyInfo(callback: NcCallback?, meta: MetaData? = null) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "getAbnormalRefundPolicyInfo",
            NcDomain.NcShop_GetAbnormalRefundPolicyInfo
        )
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        // No validators are added. isValid is still checked, so every API goes through the same
        // gate.
        if (!validate.isValid()) {
            return
        }
        // There is no busy check here, so overlapping calls are all forwarded.
        ShopManager.getAbnormalRefundPolicyInfo(listener, meta)
    }

    /**
     * 결제 상품 한도 조회
     *
     * @param goodsKeys need goods key List
     * @param extraData Map<String, Object> 추가 데이터 전달을위해 (기본적으로 null로 호출)
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun getPaymentGoodsQuotas(
        goodsKeys: List<String>?,
        extraData: Map<String, Any?>?,
        callback: NcCallback?,
        meta: MetaData? = null
    ) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "getPaymentGoodsQuotas",
            NcDomain.NcShop_GetPaymentGoodsQuotas
        )
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        validate.setLog("extraData=%s", extraData)
        // NotEmptyValidator rejects a null goodsKeys as well as an empty one, which makes the !!
        // below safe. extraData may be null and is only logged.
        validate.addValidator(NotEmptyValidator("goodsKeys", goodsKeys))
        if (!validate.isValid()) {
            return
        }
        ShopManager.getPaymentGoodsQuotas(goodsKeys!!, extraData, listener, meta)
    }

    /**
     * 게임 상품 제공 처벌/제한 조회 > 유사한 역할을 담당하는 API로 내부 구현 NcShop.getMyGameGoodsPolicy로 통합 대체되었습니다.
     *
     * @param goodsIds 상품코드 리스트(필수)
     * @param currencyGroupId 화폐 그룹 id(필수)
     * @param extraData Map<String, Object> 추가 데이터 전달을위해 (기본적으로 null로 호출)
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @Deprecated(
        message = "유사한 역할을 담당하는 API로 통합 대체되었습니다.",
        replaceWith = ReplaceWith(expression = "NcShop.getMyGameGoodsPolicy")
    )
    @JvmStatic
    @JvmOverloads
    fun getGameGoodsQuotas(
        goodsIds: List<String>?, currencyGroupId: String?,
        extraData: Map<String, Any?>?, callback: NcCallback?, meta: MetaData? = null
    ) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "getGameGoodsQuotas",
            NcDomain.NcShop_GetGameGoodsQuotas
        )
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        validate.setLog("extraData=%s", extraData)
        // Both required arguments are checked before the call. Either one being null or empty ends
        // the call, which is why both !! below hold.
        validate.addValidator(NotEmptyValidator("currencyGroupId", currencyGroupId))
        validate.addValidator(NotEmptyValidator("goodsIds", goodsIds))
        if (!validate.isValid()) {
            return
        }
        ShopManager.getGameGoodsQuotas(goodsIds!!, currencyGroupId!!, extraData, listener, meta)
    }

    /**
     * 이쇼핑 인게임창고 구성품 조회
     *
     * @param params   Json 필터 필드
     * @param pageIndex 페이지 인덱스 (1 이상)
     * @param pageSize 페이지 사이즈 (1 이상)
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun getMyWareHouseItems(
        params: JSONObject?,
        pageIndex: Int,
        pageSize: Int,
        callback: NcCallback?,
        meta: MetaData? = null
    ) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "getMyWareHouseItems",
            NcDomain.NcShop_GetMyWarehouseItems
        )
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        // A null params is logged as the text "null". It is still passed on as null.
        validate.setLog("params=%s", if (params == null) "null" else params)
        // Both values must be at least 1. For example, pageIndex 0 or pageSize -5 fails here and
        // ShopManager is not called.
        validate.addValidator(RangeValidator("pageIndex", pageIndex).setMin(1))
        validate.addValidator(RangeValidator("pageSize", pageSize).setMin(1))
        if (!validate.isValid()) {
            return
        }
        ShopManager.getMyWareHouseItems(params, pageIndex, pageSize, listener, meta)
    }

    /**
     * 사용자의 구매 한도를 조회하다
     *
     * @param extraData Map<String, Object> 추가 데이터 전달을위해 (기본적으로 null로 호출)
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun getMyLimit(extraData: Map<String, Any?>?, callback: NcCallback?, meta: MetaData? = null) {
        var meta = meta
        meta =
            MetaData.get(meta).setApiInfo(TAG, "getMyLimit", NcDomain.NcShop_GetMyLimit)
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        validate.setLog("extraData=%s", extraData)
        if (!validate.isValid()) {
            return
        }
        ShopManager.getMyLimit(extraData, listener, meta)
    }

    /**
     * 사용자의 구매 한도를 등록하다
     *
     * @param limitId 리미트 ID
     * @param extraData Map<String, Object> 추가 데이터 전달을위해 (기본적으로 null로 호출)
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun registerMyLimit(
        limitId: String?,
        extraData: Map<String, Any?>?,
        callback: NcCallback?,
        meta: MetaData? = null
    ) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "registerMyLimit",
            NcDomain.NcShop_RegisterMyLimit
        )
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        validate.setLog("extraData=%s", extraData)
        // A null or empty limitId is rejected before the !! below.
        validate.addValidator(NotEmptyValidator("limitId", limitId))
        if (!validate.isValid()) {
            return
        }
        ShopManager.registerMyLimit(limitId!!, extraData, listener, meta)
    }

    /**
     * 현재 shop 에 등록된 리미트 리스트
     *
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun getLimits(callback: NcCallback?, meta: MetaData? = null) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(TAG, "getLimits", NcDomain.NcShop_GetLimits)
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        if (!validate.isValid()) {
            return
        }
        ShopManager.getLimits(listener, meta)
    }

    /**
     * Get list of product list > 유사한 역할을 하는 API로 통합 대체되었습니다.
     *
     * @param displayKey shop에 지정된 상품군 키(필수)
     * @param currencyGroupId 출력되는 상품의 화폐 타입(필수)
     * @param extraData Map<String, Object> 추가 데이터 전달을위해 (기본적으로 null로 호출)
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @Deprecated(
        message = "유사한 역할을 하는 API로 통합 대체되었습니다.",
        replaceWith = ReplaceWith(expression = "NcShop.getGameGoodsList")
    )
    @JvmStatic
    @JvmOverloads
    fun getGameGoodsListForDisplay(
        displayKey: String?, currencyGroupId: String?,
        extraData: Map<String, Any?>?, callback: NcCallback?, meta: MetaData? = null
    ) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "getGameGoodsListForDisplay",
            NcDomain.NcShop_GetGameGoodsListForDisplay
        )
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        validate.setLog("extraData=%s", extraData)
        // Both keys are required. The !! below relies on these two checks.
        validate.addValidator(NotEmptyValidator("displayKey", displayKey))
        validate.addValidator(NotEmptyValidator("currencyGroupId", currencyGroupId))
        if (!validate.isValid()) {
            return
        }
        ShopManager.getGameGoodsListForDisplay(displayKey!!, currencyGroupId!!, extraData, listener, meta)
    }

    /**
     * 구독 상태 결과
     *
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun getMySubscriptions(callback: NcCallback?, meta: MetaData? = null) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "getMySubscriptions",
            NcDomain.NcShop_GetMySubscriptions
        )
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        if (!validate.isValid()) {
            return
        }
        ShopManager.getMySubscriptions(listener, meta)
    }

    /**
     * 구독 상품 정보 반환
     *
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun getSubscriptions(callback: NcCallback?, meta: MetaData? = null) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "getSubscriptions",
            NcDomain.NcShop_GetSubscriptions
        )
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        if (!validate.isValid()) {
            return
        }
        ShopManager.getSubscriptions(listener, meta)
    }

    /**
     * get market goods > 유사한 역할을 하는 API로 통합 대체되었습니다.
     *
     * @param goodsKeys 상품 키 리스트(필수)
     * @param options   조회 옵션
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @Deprecated(
        message = "유사한 역할을 하는 API로 통합 대체되었습니다.",
        replaceWith = ReplaceWith(expression = "NcShop.getGameGoodsList")
    )
    @JvmStatic
    @JvmOverloads
    fun getMarketGoods(
        goodsKeys: List<String>?, options: Map<String, Any?>?,
        callback: NcCallback?, meta: MetaData? = null
    ) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "getMarketGoods",
            NcDomain.NcShop_GetMarketGoods
        )
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        validate.setLog("options=%s", options)
        // options is only logged. A null options is allowed and passed through.
        validate.addValidator(NotEmptyValidator("goodsKeys", goodsKeys))
        if (!validate.isValid()) {
            return
        }
        ShopManager.getMarketGoods(goodsKeys!!, options, listener, meta)
    }

    /**
     * 게임 상품 조회
     *
     * @param goodsKeys     상품 키 리스트
     * @param extraData     Map<String, Object> 추가 데이터 전달을위해 (기본적으로 null로 호출)
     * @param callback      NC 콜백
     * @param meta          [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun getGameGoodsList(
        goodsKeys: List<String>?,
        extraData: Map<String, Any?>?,
        callback: NcCallback?,
        meta: MetaData? = null
    ) {
        var meta = meta
        meta = MetaData.get(meta).setApiInfo(
            TAG,
            "getGameGoodsList",
            NcDomain.NcShop_GetGameGoodsList
        )
        val listener = ApiLogHelper.wrap(callback, meta!!)!!
        val validate = Validate(listener, meta)
        // Unlike getPaymentGoodsQuotas, goodsKeys is only logged, not validated. A null or empty
        // list reaches ShopManager unchanged.
        validate.setLog("goodsKeys=%s, extraData=%s", goodsKeys, extraData)
        if (!validate.isValid()) {
            return
        }
        ShopManager.getGameGoodsList(goodsKeys, extraData, listener, meta)
    }

    /**
     * 실시간 게임 상품 제공 처벌 및 제한 발생
     *
     * @param goodsKeys 상품 키 리스트
     * @param extraData Map<String, Object> 추가 데이터 전달을위해 (기본적으로 null로 호출)
     * @param callback NC 콜백
     * @param meta [MetaData] api 메타 데이터
     */
    @JvmStatic
    @JvmOverloads
    fun getMyGameGoodsPolicy(
        goodsKeys: List<String>?,
        extraData: Map<String, Any?>?, callback: NcCallback?, meta: MetaData? = null
    ) {
        // meta is declared with val here, so the result of setApiInfo is used without !!.
        val meta = MetaData.get(meta).setApiInfo(
            TAG,
            "getMyGameGoodsPolicy",
            NcDomain.NcShop_GetMyGameGoodsPolicy
        )
        val listener = ApiLogHelper.wrap(callback, meta)!!
        val validate = Validate(listener, meta)
        // goodsKeys is only logged, not validated, so null or empty input is forwarded as is.
        validate.setLog("goodsKeys=%s, extraData=%s", goodsKeys, extraData)
        if (!validate.isValid()) {
            return
        }
        ShopManager.getMyGameGoodsPolicy(goodsKeys, extraData, listener, meta)
    }
}
