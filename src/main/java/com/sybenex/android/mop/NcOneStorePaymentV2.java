/*
 * Every method follows the same sequence: name the API in the MetaData, wrap the callback for
 * logging, run its validators, then call PaymentUtils.checkOtherStore. The call reaches
 * GooglePaymentManager only when validation passes and checkOtherStore returns false. The public
 * methods take the caller's MetaData, while the private ones always start from MetaData.get().
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * OneStore payment facade, for an app set up for OneStore (store_type onestore; otherwise each call
 * answers IAB_SETUP). Its goods are in-app items (goods type 1), sold through
 * GooglePaymentManager's flow: pay try, the store's purchase, pay complete on the store's path,
 * and payment info for restore. The private methods are reached by reflection from the Unity
 * bridge with exactly these parameter types.
 */
public class NcOneStorePaymentV2 {
    /**
     * Used as the class name in every setApiInfo call.
     */
    private static final String TAG = NcOneStorePaymentV2.class.getSimpleName();

    private NcOneStorePaymentV2() {
    }

    /**
     * activity is neither checked nor used; only the goods keys and goods type 1 reach
     * GooglePaymentManager.
     */
    public static void getItems(Activity activity, List<String> goodsKeys, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getItems", NcDomain.NcOneStorePaymentV2_GetItems);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKeys=%s", goodsKeys);
        validate.addValidator(new NotEmptyValidator("goodsKeys", goodsKeys));
        // Validation runs first; checkOtherStore is reached only for valid input, and a true
        // result ends the call.
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.ONESTORE, callback, metaData)) {
            return;
        }
        GooglePaymentManager.get().runGetItems(goodsKeys, 1, callback, metaData);
    }

    /**
     * promotionApplicable is only logged; it is not passed to runPurchase.
     */
    public static void purchase(Activity activity, String goodsKey, boolean promotionApplicable, Map<String, Object> extraData, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "purchase", NcDomain.NcOneStorePaymentV2_Purchase);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKey=%s, promotionApplicable=%s, extraData=%s", goodsKey, promotionApplicable, extraData);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.ONESTORE, callback, metaData)) {
            return;
        }
        GooglePaymentManager.get().runPurchase(activity, goodsKey, 1, extraData, callback, metaData);
    }

    public static void purchaseRepeatedly(Activity activity, String goodsKey, boolean promotionApplicable, int repeatCount, Map<String, Object> extraData, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "purchaseRepeatedly", NcDomain.NcOneStorePaymentV2_PurchaseRepeatedly);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKey=%s, promotionApplicable=%s, repeatCount=%d, extraData=%s", goodsKey, promotionApplicable, repeatCount, extraData);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        // A repeatCount of 0 or 101, for example, is rejected before the store check.
        validate.addValidator(new RangeValidator("repeatCount", repeatCount).setMin(1).setMax(100));
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.ONESTORE, callback, metaData)) {
            return;
        }
        // The single goods key is wrapped in a mutable ArrayList, as runPurchaseRepeatedly takes a
        // list of keys.
        GooglePaymentManager.get().runPurchaseRepeatedly(activity, new ArrayList<>(Collections.singletonList(goodsKey)), repeatCount, extraData, callback, metaData, true);
    }

    public static void restore(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "restore", NcDomain.NcOneStorePaymentV2_Restore);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // There are no validators here, so only the store check can stop the call before
        // runRestore.
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.ONESTORE, callback, metaData)) {
            return;
        }
        GooglePaymentManager.get().runRestore(false, null, callback, metaData);
    }

    /**
     * Private and reached by reflection, so its name and exact parameter types must not change;
     * context is not used.
     */
    private void createOrder(Context context, String goodsKey, Map<String, Object> recipientInfo, NcCallback callback) {
        MetaData metaData = MetaData.get().setApiInfo(TAG, "createOrder", NcDomain.NcOneStorePaymentV2_CreateOrder);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKey=%s, recipientInfo=%s", goodsKey, recipientInfo);
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.ONESTORE, callback, metaData)) {
            return;
        }
        // Uses goods type 1 like the public calls; recipientInfo is passed through unchecked.
        GooglePaymentManager.get().createOrder(goodsKey, 1, null, recipientInfo, callback, metaData);
    }

    /**
     * An overload of the public purchase that the reflection caller tells apart by its Context and
     * JSONObject parameters. It takes an already created order datum and hands it to
     * runPurchaseForRefund.
     */
    private void purchase(Context context, JSONObject oneStoreOrderDatum, boolean promotionApplicable, NcCallback callback) {
        MetaData metaData = MetaData.get().setApiInfo(TAG, "purchase", NcDomain.NcOneStorePaymentV2_Purchase);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("oneStoreOrderDatum=%s, promotionApplicable=%s", oneStoreOrderDatum, promotionApplicable);
        validate.addValidator(new NotNullValidator("context", context));
        // The order datum must be non-null and non-empty before the store check runs.
        validate.addValidator(new NotEmptyValidator("oneStoreOrderDatum", oneStoreOrderDatum));
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.ONESTORE, callback, metaData)) {
            return;
        }
        GooglePaymentManager.get().runPurchaseForRefund(context, oneStoreOrderDatum, callback, metaData);
    }

    /**
     * Takes no arguments that need checking; context is not used.
     */
    private void getUnfinishedOrders(Context context, NcCallback callback) {
        MetaData metaData = MetaData.get().setApiInfo(TAG, "getUnfinishedOrders", NcDomain.NcOneStorePaymentV2_GetUnfinishedOrders);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.ONESTORE, callback, metaData)) {
            return;
        }
        GooglePaymentManager.get().getUnfinishedOrders(callback, metaData);
    }

    private void finishOrder(Context context, JSONObject oneStoreOrderDatum, NcCallback callback) {
        MetaData metaData = MetaData.get().setApiInfo(TAG, "finishOrder", NcDomain.NcOneStorePaymentV2_FinishOrder);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("oneStoreOrderDatum=%s", oneStoreOrderDatum);
        validate.addValidator(new NotEmptyValidator("oneStoreOrderDatum", oneStoreOrderDatum));
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.ONESTORE, callback, metaData)) {
            return;
        }
        // The raw JSON is turned into an OrderDatum through OrderDatum.create before
        // GooglePaymentManager finishes the order.
        GooglePaymentManager.get().finishOrder(OrderDatum.create(oneStoreOrderDatum), callback, metaData);
    }
}
