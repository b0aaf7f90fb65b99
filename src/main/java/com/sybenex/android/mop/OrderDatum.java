/*
 * Holds one order's fields and moves them between three forms. create() reads the server's JSON,
 * toJsonObject() writes the same snake_case keys back, and the Parcel constructor with
 * writeToParcel carries it between Android components. A new field must be added to both JSON
 * methods and to both Parcel methods. The Parcel reader and writer must keep the same field order,
 * because a Parcel has no keys. toString() returns the JSON text.
 */
package com.sybenex.android.mop;

import android.os.Parcel;
import android.os.Parcelable;

import com.sybenex.android.mop.apigate.NcJSONObject;

import org.json.JSONObject;

/**
 * One payment order as the SDK tracks it between pay try, store purchase, server completion and
 * the store finish. Its JSON form is what the game receives as "order_datum".
 */
public class OrderDatum implements Parcelable {
    private String paymentId;
    private String paymentKey;
    private String goodsKey;
    private int goodsType;
    private String goodsName;
    private long paymentAmount;
    private String currencyCode;
    private int status;
    /**
     * Defaults to 1 for an order built with the empty constructor, the same fallback that create()
     * uses when the JSON has no quantity.
     */
    private int quantity = 1;
    private boolean isNewOrder;
    private boolean isPromo;
    private boolean isRefund;
    private String parentPaymentId;

    public OrderDatum() {
    }

    public static OrderDatum create(JSONObject jsonObject) {
        // A null object gives a null order, not an empty one, so callers must check the result.
        if (jsonObject == null) {
            return null;
        }
        OrderDatum orderDatum = new OrderDatum();
        // String fields go through the optString helper so that an absent or JSON-null key becomes
        // Java null.
        orderDatum.paymentId = optString(jsonObject, "payment_id");
        orderDatum.paymentKey = optString(jsonObject, "pg_payment_key");
        orderDatum.goodsKey = optString(jsonObject, "pg_goods_key");
        // optInt and optLong give 0 for a missing or non-numeric key, so an absent status reads as
        // 0.
        orderDatum.goodsType = jsonObject.optInt("pg_goods_type");
        orderDatum.goodsName = optString(jsonObject, "pg_goods_name");
        orderDatum.paymentAmount = jsonObject.optLong("payment_amount");
        orderDatum.currencyCode = optString(jsonObject, "currency_code");
        orderDatum.status = jsonObject.optInt("status");
        // A missing quantity becomes 1, not 0; for example, {"payment_id":"A"} yields quantity 1.
        orderDatum.quantity = jsonObject.optInt("quantity", 1);
        orderDatum.isNewOrder = jsonObject.optBoolean("is_new_order");
        orderDatum.isPromo = jsonObject.optBoolean("is_promo");
        orderDatum.isRefund = jsonObject.optBoolean("is_refund");
        orderDatum.parentPaymentId = optString(jsonObject, "parent_payment_id");
        return orderDatum;
    }

    private static String optString(JSONObject jsonObject, String key) {
        // isNull is true for both a missing key and a JSON null, so both give null instead of the
        // empty string that optString returns for a missing key.
        return jsonObject.isNull(key) ? null : jsonObject.optString(key);
    }

    /**
     * Writes exactly the keys create() reads, so the order_datum a game receives can be passed
     * back to create() to restore the same values.
     */
    public NcJSONObject toJsonObject() {
        NcJSONObject jsonObject = new NcJSONObject();
        jsonObject.put("payment_id", paymentId);
        jsonObject.put("pg_payment_key", paymentKey);
        jsonObject.put("pg_goods_key", goodsKey);
        jsonObject.put("pg_goods_type", goodsType);
        jsonObject.put("pg_goods_name", goodsName);
        jsonObject.put("payment_amount", paymentAmount);
        jsonObject.put("currency_code", currencyCode);
        jsonObject.put("status", status);
        jsonObject.put("quantity", quantity);
        jsonObject.put("is_new_order", isNewOrder);
        jsonObject.put("is_promo", isPromo);
        jsonObject.put("is_refund", isRefund);
        jsonObject.put("parent_payment_id", parentPaymentId);
        return jsonObject;
    }

    @Override
    public String toString() {
        // Builds a fresh JSON object on every call, so the text always reflects the current field
        // values.
        return toJsonObject().toString();
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentKey() {
        return paymentKey;
    }

    public void setPaymentKey(String paymentKey) {
        this.paymentKey = paymentKey;
    }

    public String getGoodsKey() {
        return goodsKey;
    }

    public void setGoodsKey(String goodsKey) {
        this.goodsKey = goodsKey;
    }

    public int getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(int goodsType) {
        this.goodsType = goodsType;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public long getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(long paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isNewOrder() {
        return isNewOrder;
    }

    public void setIsNewOrder(boolean isNewOrder) {
        this.isNewOrder = isNewOrder;
    }

    public boolean isPromo() {
        return isPromo;
    }

    public void setIsPromo(boolean isPromo) {
        this.isPromo = isPromo;
    }

    public boolean isRefund() {
        return isRefund;
    }

    public void setIsRefund(boolean isRefund) {
        this.isRefund = isRefund;
    }

    public void setParentPaymentId(String parentPaymentId) {
        this.parentPaymentId = parentPaymentId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later field.
     */
    protected OrderDatum(Parcel in) {
        paymentId = in.readString();
        paymentKey = in.readString();
        goodsKey = in.readString();
        goodsType = in.readInt();
        goodsName = in.readString();
        paymentAmount = in.readLong();
        currencyCode = in.readString();
        status = in.readInt();
        quantity = in.readInt();
        // Booleans travel as ints, and any nonzero value reads as true.
        isNewOrder = in.readInt() != 0;
        isPromo = in.readInt() != 0;
        isRefund = in.readInt() != 0;
        parentPaymentId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentId);
        dest.writeString(paymentKey);
        dest.writeString(goodsKey);
        dest.writeInt(goodsType);
        dest.writeString(goodsName);
        dest.writeLong(paymentAmount);
        dest.writeString(currencyCode);
        dest.writeInt(status);
        dest.writeInt(quantity);
        // Written as 1 or 0 because the constructor reads these back with readInt.
        dest.writeInt(isNewOrder ? 1 : 0);
        dest.writeInt(isPromo ? 1 : 0);
        dest.writeInt(isRefund ? 1 : 0);
        dest.writeString(parentPaymentId);
    }

    @Override
    public int describeContents() {
        // Nothing here holds a file descriptor, so there are no special contents to report.
        return 0;
    }

    /**
     * Parcelable requires this public static CREATOR to rebuild orders from a Parcel and to make
     * typed arrays of them.
     */
    public static final Creator<OrderDatum> CREATOR = new Creator<OrderDatum>() {
        @Override
        public OrderDatum createFromParcel(Parcel in) {
            return new OrderDatum(in);
        }

        @Override
        public OrderDatum[] newArray(int size) {
            return new OrderDatum[size];
        }
    };
}
