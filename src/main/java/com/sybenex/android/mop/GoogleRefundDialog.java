/*
 * Runs a staged flow in a dialog. show() starts loadRebillings, which fetches the rebilling list
 * only after runRestoreForRefund succeeds and adds one label per entry. Confirm calls
 * purchaseNext, which takes entries from the head of mRebillings one at a time through connect,
 * createOrder, runPurchaseForRefund and finishOrder, then calls itself after each finish until the
 * list is empty. The outcome stays in mStatus for the caller to read after dismissal; Cancel or
 * back leaves the initial STATUS_CANCELED.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Abnormal-refund screen of the Google store: finishes leftover refund orders, lists the
 * rebilling list and on confirm buys each entry again as a refund order; getStatus() tells how it
 * ended. setupUi runs from the base constructor, so loading starts in show().
 */
class GoogleRefundDialog extends BaseNcDialog {
    private static final String TAG = GoogleRefundDialog.class.getSimpleName();

    /**
     * Non-negative codes are endings chosen by the user; negative codes mean the list could not be
     * offered.
     */
    static final int STATUS_COMPLETED = 0;
    static final int STATUS_CANCELED = 1;
    static final int STATUS_INIT_ERROR = -1;
    static final int STATUS_NO_DATA = -2;
    static final int STATUS_EXIST_UNFINISHED_ORDER = -3;

    private final MetaData mMetaData;
    private final List<JSONObject> mRebillings = new ArrayList<>();
    private int mStatus = STATUS_CANCELED;
    /**
     * Since setupUi runs from the base constructor, these two fields must keep no initializer: an
     * initializer would run after super() and overwrite the views with null.
     */
    private LinearLayout mItemLayout;
    private Button mConfirmButton;

    private GoogleRefundDialog(Context context, MetaData metaData) {
        super(context);
        mMetaData = metaData;
    }

    static GoogleRefundDialog build(Context context, MetaData metaData) {
        return new GoogleRefundDialog(context, metaData);
    }

    int getStatus() {
        return mStatus;
    }

    @Override
    protected void setupUi() {
        // 16dp of padding on every side, converted to pixels for this display.
        int padding = Utils.dpToPx(mContext, 16);
        LinearLayout contentView = new LinearLayout(mContext);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setBackgroundColor(Color.WHITE);

        mItemLayout = new LinearLayout(mContext);
        mItemLayout.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(mItemLayout);

        LinearLayout buttonLayout = new LinearLayout(mContext);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelButton = new Button(mContext);
        cancelButton.setText(ResourceUtils.getString(mContext, "ncmop_common_cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mConfirmButton = new Button(mContext);
        mConfirmButton.setText(ResourceUtils.getString(mContext, "ncmop_common_confirm"));
        // Kept disabled until loadRebillings has filled the list, so purchaseNext cannot run on an
        // unloaded list.
        mConfirmButton.setEnabled(false);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseNext();
            }
        });
        // Zero width with weight 1 gives both buttons equal halves of the row.
        buttonLayout.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttonLayout.addView(mConfirmButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        contentView.addView(buttonLayout);

        setContentView(contentView);
    }

    @Override
    public void show() {
        // The dialog is shown first; the items and the enabled Confirm button appear when the
        // requests answer.
        super.show();
        loadRebillings();
    }

    private void finishWithStatus(int status) {
        LogUtils.d(TAG, "finishWithStatus: " + status);
        // mStatus is set before dismiss(), so anything reacting to the dismissal already sees the
        // final value.
        mStatus = status;
        dismiss();
    }

    private void loadRebillings() {
        GooglePaymentManager.get().runRestoreForRefund(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    int error = result.getError().optInt("error");
                    // Only EXIST_UNFINISHED_ORDER_DATA gets its own status; any other restore
                    // error maps to STATUS_INIT_ERROR.
                    finishWithStatus(error == NcError.Error.EXIST_UNFINISHED_ORDER_DATA.getErrorCode()
                            ? STATUS_EXIST_UNFINISHED_ORDER : STATUS_INIT_ERROR);
                    return;
                }

                GooglePaymentManager.get().getAbnormalRefunds(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult listResult) {
                        if (listResult.hasError()) {
                            finishWithStatus(STATUS_INIT_ERROR);
                            return;
                        }
                        JSONArray rebillingList = listResult.getData().optJSONArray("rebilling_list");
                        // A missing or empty list ends the dialog at once with STATUS_NO_DATA, so
                        // Confirm is never enabled.
                        if (rebillingList == null || rebillingList.length() == 0) {
                            finishWithStatus(STATUS_NO_DATA);
                            return;
                        }
                        for (int i = 0; i < rebillingList.length(); i++) {
                            JSONObject rebilling = rebillingList.optJSONObject(i);
                            // Non-object entries are skipped. If all entries are skipped, Confirm
                            // is still enabled with an empty mRebillings, and a click ends with
                            // STATUS_COMPLETED.
                            if (rebilling == null) {
                                continue;
                            }
                            mRebillings.add(rebilling);
                            TextView itemView = new TextView(mContext);
                            itemView.setText(rebilling.optString("pg_goods_name"));
                            itemView.setTextColor(Color.BLACK);
                            mItemLayout.addView(itemView);
                        }
                        mConfirmButton.setEnabled(true);
                    }
                }, mMetaData);
            }
        }, mMetaData);
    }

    private void purchaseNext() {
        // Disabled while an entry is being bought, so a second click cannot start a parallel
        // purchase.
        mConfirmButton.setEnabled(false);
        if (mRebillings.isEmpty()) {
            finishWithStatus(STATUS_COMPLETED);
            return;
        }

        // The head is removed before buying; onPurchaseFailed puts it back at the front.
        final JSONObject rebilling = mRebillings.remove(0);
        final String goodsKey = rebilling.optString("pg_goods_key");
        // pg_goods_type defaults to 1 when the entry lacks it.
        final int goodsType = rebilling.optInt("pg_goods_type", 1);
        final String parentPaymentId = rebilling.optString("payment_id");

        // Every entry connects again, so a destroy() between entries is recovered.
        GoogleBillingClientHelper.get().startBillingClientService(billingResult -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                onPurchaseFailed(rebilling, billingResult.getDebugMessage());
                return;
            }
            GooglePaymentManager.get().createOrder(goodsKey, goodsType, parentPaymentId, null, orderResult -> {
                if (orderResult.hasError()) {
                    onPurchaseFailed(rebilling, orderResult.getError().toString());
                    return;
                }
                JSONObject orderDatumJsonObject = orderResult.getData().optJSONObject("order_datum");
                GooglePaymentManager.get().runPurchaseForRefund(mContext, orderDatumJsonObject, purchaseResult -> {
                    if (purchaseResult.hasError()) {
                        onPurchaseFailed(rebilling, purchaseResult.getError().toString());
                        return;
                    }
                    OrderDatum orderDatum = OrderDatum.create(purchaseResult.getData().optJSONObject("order_datum"));
                    GooglePaymentManager.get().finishOrder(orderDatum, finishResult -> {
                        // A finish failure is only logged, and the loop moves on; that entry is
                        // not put back for retry.
                        if (finishResult.hasError()) {
                            LogUtils.w(TAG, "refund finish failed: " + finishResult.getError());
                        }
                        purchaseNext();
                    }, mMetaData);
                }, mMetaData);
            }, mMetaData);
        });
    }

    private void onPurchaseFailed(JSONObject rebilling, String message) {
        LogUtils.w(TAG, "refund purchase failed: " + message);
        // Re-inserted at index 0 so the next Confirm retries the same entry first; for example,
        // [A,B] with A failing returns to [A,B]. mStatus is left unchanged.
        mRebillings.add(0, rebilling);
        mConfirmButton.setEnabled(true);
    }
}
