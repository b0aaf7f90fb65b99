/*
 * Every call passes the same gate. It tags a MetaData, wraps the callback, validates, and then
 * lets PaymentUtils.checkOtherStore with the SAMSUNG store type end the call when another store is
 * configured. Because of the || short-circuit, the store check runs only after validation passes.
 * Calls that survive delegate to the shared GooglePaymentManager singleton, so order and purchase
 * state live there rather than in this class. The underscore methods take no MetaData and build a
 * fresh one, and the order calls use the NcPayment domains rather than this class's own.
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
 * Samsung payment facade, for an app set up for Samsung (store_type samsung; otherwise each call
 * answers IAB_SETUP). Its goods are in-app items (goods type 1), sold through
 * GooglePaymentManager's flow: pay try, the store's purchase, pay complete on the store's path,
 * and payment info for restore. The private methods are reached by reflection from the Unity
 * bridge with exactly these parameter types.
 */
public class NcSamsungPayment {
    private static final String TAG = NcSamsungPayment.class.getSimpleName();

    private NcSamsungPayment() {
    }

    public static void getItems(Activity activity, List<String> goodsKeys, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getItems", NcDomain.NcSamsungPayment_GetItems);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKeys=%s", goodsKeys);
        // Only goodsKeys is validated and must be non-empty. The activity is not checked on this
        // path.
        validate.addValidator(new NotEmptyValidator("goodsKeys", goodsKeys));
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.SAMSUNG, callback, metaData)) {
            return;
        }
        // The literal 1 is the goods type, the same value purchase and _createOrder pass.
        GooglePaymentManager.get().runGetItems(goodsKeys, 1, callback, metaData);
    }

    public static void purchase(Activity activity, String goodsKey, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "purchase", NcDomain.NcSamsungPayment_Purchase);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKey=%s, recipientInfo=%s", goodsKey, recipientInfo);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.SAMSUNG, callback, metaData)) {
            return;
        }
        GooglePaymentManager.get().runPurchase(activity, goodsKey, 1, recipientInfo, callback, metaData);
    }

    public static void purchaseRepeatedly(Activity activity, String goodsKey, int repeatCount, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "purchaseRepeatedly", NcDomain.NcSamsungPayment_PurchaseRepeatedly);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKey=%s, repeatCount=%d, recipientInfo=%s", goodsKey, repeatCount, recipientInfo);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        // repeatCount is bounded by RangeValidator with minimum 1 and maximum 100.
        validate.addValidator(new RangeValidator("repeatCount", repeatCount).setMin(1).setMax(100));
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.SAMSUNG, callback, metaData)) {
            return;
        }
        // The single key is copied into an ArrayList, because runPurchaseRepeatedly takes a list
        // and Collections.singletonList alone cannot be modified.
        GooglePaymentManager.get().runPurchaseRepeatedly(activity, new ArrayList<>(Collections.singletonList(goodsKey)), repeatCount, recipientInfo, callback, metaData, true);
    }

    public static void restore(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "restore", NcDomain.NcSamsungPayment_Restore);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // restore has no arguments to check, so the store gate alone decides whether the manager
        // is called.
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.SAMSUNG, callback, metaData)) {
            return;
        }
        GooglePaymentManager.get().runRestore(false, null, callback, metaData);
    }

    private void _createOrder(Context context, String goodsKey, Map<String, Object> recipientInfo, NcCallback callback) {
        MetaData metaData = MetaData.get().setApiInfo(TAG, "createOrder", NcDomain.NcPayment_CreateOrder);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("goodsKey=%s, recipientInfo=%s", goodsKey, recipientInfo);
        // Only goodsKey is validated. recipientInfo may be null and reaches createOrder unchanged.
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.SAMSUNG, callback, metaData)) {
            return;
        }
        GooglePaymentManager.get().createOrder(goodsKey, 1, null, recipientInfo, callback, metaData);
    }

    private void _purchase(Context context, JSONObject samsungOrderDatum, NcCallback callback) {
        MetaData metaData = MetaData.get().setApiInfo(TAG, "purchase", NcDomain.NcSamsungPayment_Purchase);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("samsungOrderDatum=%s", samsungOrderDatum);
        // The only underscore method that requires a non-null context. The order data must also
        // pass NotEmptyValidator.
        validate.addValidator(new NotNullValidator("context", context));
        validate.addValidator(new NotEmptyValidator("samsungOrderDatum", samsungOrderDatum));
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.SAMSUNG, callback, metaData)) {
            return;
        }
        // Hands the context and the raw order JSON to runPurchaseForRefund, with no activity
        // involved.
        GooglePaymentManager.get().runPurchaseForRefund(context, samsungOrderDatum, callback, metaData);
    }

    private void _getUnfinishedOrders(Context context, NcCallback callback) {
        MetaData metaData = MetaData.get().setApiInfo(TAG, "getUnfinishedOrders", NcDomain.NcPayment_GetUnfinishedOrders);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // No arguments are checked. The store gate decides, then the manager supplies the
        // unfinished orders through the callback.
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.SAMSUNG, callback, metaData)) {
            return;
        }
        GooglePaymentManager.get().getUnfinishedOrders(callback, metaData);
    }

    private void _finishOrder(Context context, JSONObject samsungOrderDatum, NcCallback callback) {
        MetaData metaData = MetaData.get().setApiInfo(TAG, "finishOrder", NcDomain.NcPayment_FinishOrder);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("samsungOrderDatum=%s", samsungOrderDatum);
        validate.addValidator(new NotEmptyValidator("samsungOrderDatum", samsungOrderDatum));
        if (!validate.isValid() || PaymentUtils.checkOtherStore(NcEnvironment.StoreType.SAMSUNG, callback, metaData)) {
            return;
        }
        // The JSON is turned into an OrderDatum only after validation and the store gate, so
        // finishOrder receives the parsed form rather than the raw object.
        GooglePaymentManager.get().finishOrder(OrderDatum.create(samsungOrderDatum), callback, metaData);
    }
}
