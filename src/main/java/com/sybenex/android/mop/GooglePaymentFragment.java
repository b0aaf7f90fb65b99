/*
 * Reads the purchase request from the fragment arguments in onCreate and, when a game account id
 * is present, starts it through the shared Google billing client helper. The listener given to
 * launchBillingFlow sorts the returned purchases, writes a payment log and picks a result code.
 * sendPurchaseResult forwards that code and its payload to the callback under CALLBACK_ID and then
 * finishes the fragment. onDestroy also sends a USER_CANCELED error through the same path.
 */
package com.sybenex.android.mop;

import android.os.Bundle;
import android.text.TextUtils;

import com.sybenex.android.mop.billing.listener.OnPurchasesUpdatedListener;
import com.sybenex.android.mop.billing.model.NcPaymentBillingResult;
import com.sybenex.android.mop.billing.model.NcPaymentPurchase;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Launches one Google Play billing flow from its arguments and reports the outcome through the
 * GOOGLE_PURCHASE callback (the store's purchase id for OneStore and Samsung). The first callback
 * argument is always one of the RESULT_CODE values.
 */
public class GooglePaymentFragment extends BaseNcFragment {

    static final String EXTRA_ORDER_DATUM = "extra_order_datum";
    static final String GAME_ACCOUNT_ID = "game_account_id";
    static final String SKU_ID = "sku_id";
    static final String SKU_TYPE = "sku_type";
    static final String OLD_PRODUCT_ID = "old_pg_goods_key";
    static final String META_DATA = "meta_data";
    static final String REPLACEMENT_MODE = "change_mode";
    static final String OLD_PURCHASE_TOKEN = "old_purchase_token";

    static final int RC_REQUEST = 20001;

    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR_BILLING = 1;
    public static final int RESULT_CODE_ERROR_NCERROR = 2;
    public static final int RESULT_CODE_PENDING_STATE = 4;
    public static final int RESULT_CODE_SUCCESS_DEFERRED = 3;

    private static final String TAG = GooglePaymentFragment.class.getSimpleName();
    /**
     * Resolved once per instance, so every result from this fragment, including the one sent on
     * destroy, goes to the same purchase callback id.
     */
    private final InternalCallbackHelper.CallbackId CALLBACK_ID = PaymentUtils.getPurchaseCallbackId();

    private MetaData metaData;

    private String skuId;
    private String skuType;
    private String oldPurchaseToken;
    private String gameAccountId;
    private OrderDatum orderDatum;
    private ReplacementMode replacementMode = ReplacementMode.UNKNOWN_REPLACEMENT_MODE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments there is no order to buy, so creation fails here with a
        // NullPointerException instead of launching billing.
        Objects.requireNonNull(args, "getArguments() is null");
        orderDatum = args.getParcelable(EXTRA_ORDER_DATUM);
        gameAccountId = args.getString(GAME_ACCOUNT_ID);
        skuId = args.getString(SKU_ID);
        skuType = args.getString(SKU_TYPE);
        oldPurchaseToken = args.getString(OLD_PURCHASE_TOKEN);

        String keyString = args.getString(REPLACEMENT_MODE);
        // valueOf throws IllegalArgumentException for a name it does not know, so it runs only
        // after an exact name match; a null or unknown string such as a lowercase "deferred"
        // leaves UNKNOWN_REPLACEMENT_MODE in place.
        for (ReplacementMode replacementMode : ReplacementMode.values()) {
            if (TextUtils.equals(replacementMode.name(), keyString)) {
                this.replacementMode = ReplacementMode.valueOf(keyString);
            }
        }

        Serializable meta = args.getSerializable(META_DATA);
        // A caller that passes no MetaData gets one from MetaData.get(), so metaData is set before
        // the payment log needs it.
        if ( meta == null ) {
            metaData = MetaData.get();
        } else {
            metaData = (MetaData)meta;
        }

        // An empty or missing account id ends the fragment with GAME_ACCOUNT_ID_NOT_FOUND and
        // never reaches the billing client.
        if ( TextUtils.isEmpty(gameAccountId) ) {
            sendPurchaseErrorNcError(NcError.Error.GAME_ACCOUNT_ID_NOT_FOUND, "game_account_id is null");
        } else {
            startPurchase();
        }
    }

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    @Override
    protected void onFinishActivityWhenRestoreState() {
        // Closes the activity that this fragment's activity started for result with request code
        // RC_REQUEST.
        getActivity().finishActivity(RC_REQUEST);
    }
    
    protected void startPurchase() {
        LogUtils.n(TAG, "startPurchase");

        // When the client is unavailable the fragment finishes without sending a result from this
        // method.
        if (GoogleBillingClientHelper.get().isAvailableBillingClient() == false) {
            LogUtils.i(TAG, "BillingClient is not available.");
            finish();
            return;
        }
        GoogleBillingClientHelper.get().launchBillingFlow(getActivity(), this.skuId, skuType, gameAccountId, oldPurchaseToken, replacementMode, new OnPurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(NcPaymentBillingResult responseCode, List<NcPaymentPurchase> purchases) {

                boolean isOrderIdAvailable = false;

                boolean isDeferredState = false;

                boolean isPendingState = false;
                String orderId = null;
                // Purchases are sorted only when an order with a goods key exists; otherwise all
                // three flags stay false.
                if (orderDatum != null && orderDatum.getGoodsKey() != null && purchases != null){
                    LogUtils.d(TAG, "onPurchasesUpdated: Purchase List size: " + purchases.size());
                    // The first purchase that hits any branch decides the outcome, in this order:
                    // a renewing purchase under DEFERRED, then an INAPP purchase in state 2, then
                    // a goods key match. Example: a purchase with sku "gem100", state 1, not
                    // renewing, goods key "gem100" and mode UNKNOWN yields that purchase's order
                    // id.
                    for (NcPaymentPurchase purchase : purchases) {
                        if ( purchase.isAutoRenewing() && replacementMode == ReplacementMode.DEFERRED) {
                            isDeferredState = true;
                            isOrderIdAvailable = true;
                            break;
                        } else if (skuType.equals(SkuType.INAPP.getType()) && purchase.getPurchaseState() == 2) {
                            isPendingState = true;
                            isOrderIdAvailable = true;
                            break;
                        } else if (TextUtils.equals(orderDatum.getGoodsKey(), purchase.getSku())){
                            orderId = purchase.getOrderId();
                            isOrderIdAvailable = true;
                            break;
                        }
                    }
                }

                // Logged before the response code is checked, so failed flows are logged too; a
                // missing order is written as the text "null".
                PaymentUtils.sendPaymentLog("finish", orderDatum != null ? orderDatum.getPaymentId() : "null", orderDatum != null ? orderDatum.getGoodsKey() : "null", responseCode, responseCode.getResponseCode(), metaData);

                // Any non-zero code reports a billing error even if a purchase matched. With code
                // 0 and no matching purchase, this listener sends nothing and does not finish the
                // fragment.
                if (responseCode.getResponseCode() != 0) {
                    sendPurchaseErrorBillingClient(responseCode);
                } else {
                    if (isOrderIdAvailable) {
                        if (isDeferredState) {
                            // Add SKU product to game.
                            sendPurchaseDeferredSuccess();
                        } else if (isPendingState) {
                            sendPurchaseErrorNcError(NcError.Error.PAYMENT_STATE_PENDING, "google_purchase_state_pending_error");
                        } else {
                            // Add SKU product to game.
                            if (orderDatum != null) {
                                // The matched purchase's order id becomes the order's payment key
                                // before the success result carries the order and the full
                                // purchase list.
                                orderDatum.setPaymentKey(orderId);
                            }
                            sendPurchaseSuccess(purchases);
                        }
                    }
                }
            }
        });
    }

    private void sendPurchaseSuccess(List<NcPaymentPurchase> builtinPurchaseReceiptList) {
        sendPurchaseResult(RESULT_CODE_SUCCESS, builtinPurchaseReceiptList, orderDatum);
    }

    private void sendPurchaseDeferredSuccess() {
        sendPurchaseResult(RESULT_CODE_SUCCESS_DEFERRED, orderDatum);
    }

    private void sendPurchaseErrorBillingClient(NcPaymentBillingResult responseCode) {
        sendPurchaseResult(RESULT_CODE_ERROR_BILLING, responseCode);
    }

    private void sendPurchaseErrorNcError(NcError.Error ncError, String errorMessage) {
        sendPurchaseResult(RESULT_CODE_ERROR_NCERROR, ncError, errorMessage);
    }

    private void sendPurchaseResult(Object... arg) {
        // After the result code come its payload values: purchases and order for success, the
        // order for deferred, the billing result, or the error and its message.
        InternalCallbackHelper.executeCallback(CALLBACK_ID, arg);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy();
    }

    private void destroy() {
        // Runs on every destroy, also after a result was already sent, with the error's own string
        // as the message.
        sendPurchaseErrorNcError(NcError.Error.USER_CANCELED, NcError.Error.USER_CANCELED.toString());
    }
}
