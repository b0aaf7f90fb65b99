/*
 * Tests in-app payments for Google Play, OneStore and Samsung through their Unity bridges, with
 * StoreBillingStandIn acting as each store's billing and the test server keeping payment orders.
 * setUp logs in, stores a game account id, selects the Play Store, resets all three stores and
 * clears BillingStatus's running flag. pay calls a bridge method by reflection, and await drives
 * the main looper, opens each purchase screen the SDK starts as an NcActivity, tears down finished
 * screens and scans Unity's messages for the reply with the call's id. A store refuses each
 * purchase as canceled unless payNextPurchasesForTest allowed it, which is how a test chooses
 * between canceled and paid.
 */
package com.sybenex.android.mop;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import appstores.StoreBillingStandIn;
import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.billing.model.NcPaymentBillingResult;
import com.sybenex.android.mop.unity.NcOneStorePaymentV2Unity;
import com.sybenex.android.mop.unity.NcPaymentV2Unity;
import com.sybenex.android.mop.unity.NcSamsungPaymentUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Google Play, OneStore and Samsung payments, called as Unity calls them, over the stores' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaymentV2Test {
    private SdkTestSupport sdk;
    /**
     * Controllers for the NcActivity screens await has opened and not yet torn down.
     */
    private final List<ActivityController<NcActivity>> hosts = new ArrayList<>();
    /**
     * Counts calls so every callback id in a test, "pay-1", "pay-2" and so on, is unique.
     */
    private int calls;

    /**
     * The session from login, kept so a test can expire it on the server.
     */
    private String session;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
        session = sdk.login();
        NcPreference.putGameAccountId("account-1");
        NcEnvironment.get().setStoreType(NcEnvironment.StoreType.PLAYSTORE);
        StoreBillingStandIn.PLAY_STORE.resetForTest();
        StoreBillingStandIn.ONE_STORE.resetForTest();
        StoreBillingStandIn.GALAXY_STORE.resetForTest();
        // BillingStatus is a single shared instance; a run left marked running would make the next
        // payment refused, as aRunningPaymentRefusesAnother shows.
        BillingStatus.getInstance().setRunning(false);
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    private JSONObject pay(String method, Object... keyValues) throws Exception {
        return pay(NcPaymentV2Unity.class, method, keyValues);
    }

    /** Calls the bridge's method, playing the system's part (the purchase screens) until it answers. */
    private JSONObject pay(Class<?> bridge, String method, Object... keyValues) throws Exception {
        // Tests that must act on a screen before the reply build their id the same way and call
        // await themselves.
        String id = "pay-" + ++calls;
        bridge.getMethod(method, String.class, String.class, String.class, String.class)
                .invoke(null, "o", "m", id, params(keyValues));
        return await(id);
    }

    private JSONObject await(String id) throws Exception {
        // Rounds of 10 ms for up to 10 seconds; the loop condition is the only limit.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each activity the SDK asked UnityPlayer.currentActivity to start is built from its
            // intent and set up, as the system would open the purchase screen.
            for (Intent i; (i = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()) != null; ) {
                hosts.add(Robolectric.buildActivity(NcActivity.class, i).setup());
            }
            // Finishing screens are paused, stopped and destroyed inside the predicate; destroy
            // returns its controller, so the test is true exactly when the screen was finishing.
            hosts.removeIf(h -> h.get().isFinishing() && h.pause().stop().destroy() != null);
            // The scan runs on an array copy of the messages.
            for (String[] m : UnityPlayer.MESSAGES.toArray(new String[0][])) {
                // A reply is found by the "_callbackId" text inside its JSON payload.
                if (m[2].contains("\"_callbackId\":\"" + id + "\"")) {
                    return new JSONObject(m[2]);
                }
            }
        }
        // fail throws AssertionError, so the return after it is never reached.
        fail("no reply for " + id);
        return null;
    }

    private static int error(JSONObject reply) {
        // Reads the code from the reply's "error" object; call it only on replies expected to
        // fail.
        return reply.optJSONObject("error").optInt("error");
    }

    private JSONObject order(String goodsKey) {
        // Returns the first server order with that goods key, in the map's iteration order, or
        // null.
        for (JSONObject order : sdk.server.payments.values()) {
            if (goodsKey.equals(order.optString("pg_goods_key"))) {
                return order;
            }
        }
        return null;
    }

    /** A pay try the server took for that goods, its payment id stored as the SDK stores it. */
    private void unfinishedOrder(String goodsKey) throws Exception {
        // delivery_status 1 marks the order as not yet delivered, unlike the 2 seen after
        // completion; storing its id on the device too makes a restore find it by that id.
        sdk.server.payments.put("p-" + goodsKey, new JSONObject().put("payment_id", "p-" + goodsKey).put("pg_goods_key", goodsKey)
                .put("pg_goods_type", 1).put("game_account_id", "account-1").put("delivery_status", 1));
        NcPreference.putPaymentId(goodsKey, "p-" + goodsKey);
    }

    @Test
    public void getItemsGivesTheStoreDetailsOfTheType() throws Exception {
        // Of the three keys only the subscription pass_month is returned for type 3, with its
        // price and its subscription and introductory periods.
        JSONArray items = pay("getItems", "goodsKeys", new JSONArray("['pass_month','gem_100','none']"), "goodsType", 3)
                .getJSONObject("data").getJSONArray("item_list");
        assertEquals(1, items.length());
        JSONObject details = items.getJSONObject(0).getJSONObject("details");
        assertEquals("pass_month", items.getJSONObject(0).getString("pg_goods_key"));
        assertEquals(4.99, details.getDouble("display_price"), 0);
        assertEquals("1M", details.getString("subscription_period"));
        assertEquals("7D", details.getString("introductory_offer_period"));
    }

    @Test
    public void purchaseIsCanceledUnpaidAndCompletedAndConsumedWhenPaid() throws Exception {
        JSONObject extra = new JSONObject().put("char_key", "c1");
        sdk.server.expireSession(session); // the pay try refreshes it
        // Nothing was allowed to be paid, so the store cancels and the SDK answers USER_CANCELED.
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(),
                error(pay("purchase", "goodsKey", "gem_100", "goodsType", 1, "extraData", extra)));

        StoreBillingStandIn.PLAY_STORE.payNextPurchasesForTest(1);
        JSONObject datum = pay("purchase", "goodsKey", "gem_100", "goodsType", 1, "extraData", extra)
                .getJSONObject("data").getJSONObject("order_datum");
        // Status 4 is the completed order; its payment key is the Play order id, the server order
        // is marked delivered (2) with char_key from extraData, and the consumed in-app purchase
        // is gone from the store.
        assertEquals(4, datum.getInt("status"));
        assertTrue(datum.getString("pg_payment_key").startsWith("GPA."));
        JSONObject order = sdk.server.payments.get(datum.getString("payment_id"));
        assertEquals(2, order.getInt("delivery_status"));
        assertEquals("c1", order.getString("char_key"));
        assertTrue(StoreBillingStandIn.PLAY_STORE.getPurchases("inapp").isEmpty());
    }

    @Test
    public void subscriptionIsAcknowledgedAndNotSoldTwice() throws Exception {
        StoreBillingStandIn.PLAY_STORE.payNextPurchasesForTest(1);
        JSONObject datum = pay("purchase", "goodsKey", "pass_month", "goodsType", 3).getJSONObject("data").getJSONObject("order_datum");
        assertEquals(4, datum.getInt("status"));
        // A subscription is acknowledged rather than consumed, so it stays in the store with
        // acknowledged true.
        assertTrue(StoreBillingStandIn.PLAY_STORE.getPurchases("subs").get(0).contains("\"acknowledged\":true"));

        // Buying the same subscription while it is owned gives SUBS_PURCHASE_SAME_SUBS.
        assertEquals(NcError.Error.SUBS_PURCHASE_SAME_SUBS.getErrorCode(), error(pay("purchase", "goodsKey", "pass_month", "goodsType", 3)));
    }

    @Test
    public void purchaseRepeatedlyBuysUnitByUnitWithAnEventEach() throws Exception {
        NcPaymentV2Unity.setOnPurchaseRepeatedlyEventListener("o", "onEvent", params());
        // Two of three units are paid: two successes with one event each, and the third unit ends
        // the run with USER_CANCELED in fail_data and is_completed false.
        StoreBillingStandIn.PLAY_STORE.payNextPurchasesForTest(2);
        JSONObject data = pay("purchaseRepeatedly", "goodsKey", "gem_100", "repeatCount", 3).getJSONObject("data");
        assertEquals(3, data.getInt("requested_count"));
        assertEquals(2, data.getInt("success_count"));
        assertFalse(data.getBoolean("is_completed"));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), data.getJSONObject("fail_data").getInt("error"));
        List<JSONObject> events = events();
        assertEquals(2, events.size());
        assertEquals(NcDomain.NcPaymentV2_PurchaseRepeatedly.getCode(), events.get(1).getInt("apiDomain"));
        // Each event carries the repeated-purchase domain and, as a JSON string, a completed
        // order_datum.
        assertEquals(4, new JSONObject(events.get(1).getString("jsonData")).getJSONObject("order_datum").getInt("status"));
        assertFalse(BillingStatus.getInstance().isRunning());
        // its looper thread ends with it
        for (long end = System.currentTimeMillis() + 2000; Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("BillingClientHandlerThread")); Thread.sleep(10)) {
            // The loop condition waits for the thread to end, and this fails once 2 seconds pass.
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    private static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Every message sent to method "onEvent", in the order sent.
        for (String[] m : UnityPlayer.MESSAGES) {
            if (m[1].equals("onEvent")) {
                events.add(new JSONObject(m[2]));
            }
        }
        return events;
    }

    @Test
    public void restoreWithoutPurchasesAnswersEmptyLists() throws Exception {
        JSONObject data = pay("restore").getJSONObject("data");
        // With nothing unfinished the reply still holds both lists, empty.
        assertEquals(0, data.getJSONArray("success").length());
        assertEquals(0, data.getJSONArray("fail").length());
    }

    @Test
    public void restoreCompletesByStoredPaymentIdOrAsPromoAndFinishesUnknownAndDeliveredOnes() throws Exception {
        // paid, then the app went away: an order made (gem_100), no order (pass_month), an order the server doesn't know (gem_500)
        StoreBillingStandIn.PLAY_STORE.payNextPurchasesForTest(3);
        // Purchases made directly in the store, not through the SDK, stay unfinished there for
        // restore to find.
        for (String sku : new String[]{"gem_100", "gem_500", "pass_month"}) {
            StoreBillingStandIn.PLAY_STORE.launchBillingFlow(sku, sku.startsWith("gem") ? "inapp" : "subs", "account-1", new ArrayList<>());
        }
        unfinishedOrder("gem_100");
        NcPreference.putPaymentId("gem_500", "unknown");

        JSONObject data = pay("restore").getJSONObject("data");
        JSONArray success = data.getJSONArray("success");
        // gem_100 is completed by its stored payment id and pass_month as a promo order the server
        // creates, giving two successes; gem_500's unknown id makes it neither a success nor a
        // failure, though it too is finished in the store.
        assertEquals(2, success.length());
        assertEquals(0, data.getJSONArray("fail").length());
        assertEquals(2, order("gem_100").getInt("delivery_status"));
        assertEquals(2, order("pass_month").getInt("delivery_status"));
        assertTrue(StoreBillingStandIn.PLAY_STORE.getPurchases("inapp").isEmpty());
        assertTrue(StoreBillingStandIn.PLAY_STORE.getPurchases("subs").get(0).contains("\"acknowledged\":true"));

        // an order the server has delivered (delivery_status 2) is only finished in the store
        StoreBillingStandIn.PLAY_STORE.payNextPurchasesForTest(1);
        StoreBillingStandIn.PLAY_STORE.launchBillingFlow("gem_100", "inapp", "account-1", new ArrayList<>());
        unfinishedOrder("gem_100");
        sdk.server.payments.get("p-gem_100").put("delivery_status", 2);
        // It counts as a success, the purchase is consumed, and the server order gets no
        // purchase_token.
        assertEquals(1, pay("restore").getJSONObject("data").getJSONArray("success").length());
        assertTrue(StoreBillingStandIn.PLAY_STORE.getPurchases("inapp").isEmpty());
        assertFalse(sdk.server.payments.get("p-gem_100").has("purchase_token"));
    }

    private Dialog refundDialog() throws Exception {
        // Polls for up to 5 seconds for the latest dialog to be a GoogleRefundDialog whose OK
        // button is enabled, that is, ready to be pressed.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof GoogleRefundDialog && find(dialog.getWindow().getDecorView(), "OK").isEnabled()) {
                return dialog;
            }
        }
        fail("no refund list shown");
        return null;
    }

    private static Button find(View view, String text) {
        // Depth-first search for a Button whose text is exactly the given text; the first match in
        // child order wins.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void showAbnormalRefundBuysTheRefundedGoodsAgain() throws Exception {
        // With no refunded payment there is nothing to show, so the answer is NO_DATA.
        assertEquals(NcError.Error.NO_DATA.getErrorCode(), error(pay("showAbnormalRefund")));

        // Two paid purchases: one for the order refunded below, one for buying it again after OK.
        StoreBillingStandIn.PLAY_STORE.payNextPurchasesForTest(2);
        String paymentId = pay("purchase", "goodsKey", "gem_500", "goodsType", 1).getJSONObject("data").getJSONObject("order_datum").getString("payment_id");
        sdk.server.refundPayment(paymentId);
        String id = "pay-" + ++calls;
        // Called directly, not through pay, because the reply only comes after a button is pressed
        // in the dialog.
        NcPaymentV2Unity.showAbnormalRefund("o", "m", id, params());
        find(refundDialog().getWindow().getDecorView(), "OK").performClick();
        // Status 0 answers the rebuy; the account's rebilling count drops to 0 and the payment
        // loses its refunded mark.
        assertEquals(0, await(id).getJSONObject("data").getInt("status"));
        assertEquals(0, (int) sdk.server.rebillings.get("account-1"));
        assertFalse(sdk.server.payments.get(paymentId).has("refunded"));
    }

    @Test
    public void refundStatusMapsToErrors() throws Exception {
        StoreBillingStandIn.PLAY_STORE.payNextPurchasesForTest(1);
        String paymentId = pay("purchase", "goodsKey", "gem_500", "goodsType", 1).getJSONObject("data").getJSONObject("order_datum").getString("payment_id");
        sdk.server.refundPayment(paymentId);
        String id = "pay-" + ++calls;
        NcPaymentV2Unity.showAbnormalRefund("o", "m", id, params());
        find(refundDialog().getWindow().getDecorView(), "Cancel").performClick();
        // Cancel on the refund list answers USER_CANCELED.
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(await(id)));

        // an unfinished purchase that is not a refund order
        StoreBillingStandIn.PLAY_STORE.payNextPurchasesForTest(1);
        StoreBillingStandIn.PLAY_STORE.launchBillingFlow("gem_100", "inapp", "account-1", new ArrayList<>());
        unfinishedOrder("gem_100");
        // An unfinished purchase blocks the refund list with EXIST_UNFINISHED_ORDER_DATA.
        assertEquals(NcError.Error.EXIST_UNFINISHED_ORDER_DATA.getErrorCode(), error(pay("showAbnormalRefund")));

        // the server gives no rebilling list to a session it doesn't know
        NcPreference.putSession("unknown");
        assertEquals(NcError.Error.REFUND_INIT_ERROR.getErrorCode(), error(pay("showAbnormalRefund")));
    }

    @Test
    public void goodsTypeAndRepeatCountAreChecked() throws Exception {
        // Goods type 2 is refused by both getItems and purchase.
        assertEquals(NcError.Error.ITEM_TYPE_NOT_SUPPORTED.getErrorCode(), error(pay("getItems", "goodsKeys", new JSONArray("['gem_100']"), "goodsType", 2)));
        assertEquals(NcError.Error.ITEM_TYPE_NOT_SUPPORTED.getErrorCode(), error(pay("purchase", "goodsKey", "gem_100", "goodsType", 2)));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(pay("getItems", "goodsKeys", new JSONArray(), "goodsType", 1)));
        // A repeat count of 0 or 101 is refused, while 2 and 3 are accepted elsewhere.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(pay("purchaseRepeatedly", "goodsKey", "gem_100", "repeatCount", 0)));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(pay("purchaseRepeatedly", "goodsKey", "gem_100", "repeatCount", 101)));
    }

    @Test
    public void aRunningPaymentRefusesAnother() throws Exception {
        // Started without awaiting, so its purchase is still running when restore is asked.
        NcPaymentV2Unity.purchase("o", "m", "first", params("goodsKey", "gem_100", "goodsType", 1));
        JSONObject refused = pay("restore");
        assertEquals(NcError.Error.UNKNOWN.getErrorCode(), error(refused));
        // With nothing paid, the first purchase ends as canceled, which frees the payment, so the
        // next restore answers normally.
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(await("first")));
        assertEquals(0, pay("restore").getJSONObject("data").getJSONArray("success").length());

        // a repeated purchase holds it from unit to unit
        List<Integer> answers = new ArrayList<>();
        // The listener starts a restore inside each unit's event and records its error code, or 0
        // on success.
        NcPlatformSdk.setOnPurchaseRepeatedlyEventListener((domain, json) -> NcPaymentV2.restore(r -> answers.add(r.hasError() ? r.getError().optInt("error") : 0)));
        StoreBillingStandIn.PLAY_STORE.payNextPurchasesForTest(2);
        assertEquals(2, pay("purchaseRepeatedly", "goodsKey", "gem_100", "repeatCount", 2).getJSONObject("data").getInt("success_count"));
        // The first restore, made between units, is refused as UNKNOWN: the repeated purchase
        // keeps the payment running from one unit to the next.
        assertEquals(NcError.Error.UNKNOWN.getErrorCode(), (int) answers.get(0));
    }

    @Test
    public void billingCodesMapToErrors() {
        // Each Play billing response code paired with the SDK error it must give;
        // SERVICE_UNAVAILABLE and NETWORK_ERROR both give 7, and ERROR and SERVICE_TIMEOUT both
        // give 2.
        int[][] codes = {{BillingClient.BillingResponseCode.USER_CANCELED, 1}, {BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, 7},
                {BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, 101}, {BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, 104},
                {BillingClient.BillingResponseCode.DEVELOPER_ERROR, 103}, {BillingClient.BillingResponseCode.ERROR, 2},
                {BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, 105}, {BillingClient.BillingResponseCode.ITEM_NOT_OWNED, 106},
                {BillingClient.BillingResponseCode.NETWORK_ERROR, 7}, {BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, 26},
                {BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, 16}, {BillingClient.BillingResponseCode.SERVICE_TIMEOUT, 2}};
        MetaData meta = MetaData.get().setApiInfo("t", "t", NcDomain.NcPaymentV2_Purchase);
        for (int[] code : codes) {
            // A one-element array lets the lambda store the result; it is read right after the
            // call, so the callback must run before the call returns.
            NcResult[] result = new NcResult[1];
            GooglePaymentManager.get().handleErrorByBillingResponseCode(r -> result[0] = r,
                    NcPaymentBillingResult.newBuilder().setResponseCode(code[0]).build(), "t", meta);
            assertEquals("billing code " + code[0], code[1], result[0].getError().optInt("error"));
        }
    }

    @Test
    public void oneStoreSellsInAppGoodsThroughItsStoreAndCompletesOnItsPath() throws Exception {
        NcEnvironment.get().setStoreType(NcEnvironment.StoreType.ONESTORE);
        Class<?> oneStore = NcOneStorePaymentV2Unity.class;
        JSONArray items = pay(oneStore, "getItems", "goodsKeys", new JSONArray("['pass_month','gem_100']")).getJSONObject("data").getJSONArray("item_list");
        // Without a goods type, OneStore's getItems returns only the in-app gem_100, leaving out
        // pass_month.
        assertEquals(1, items.length());
        assertEquals("gem_100", items.getJSONObject(0).getString("pg_goods_key"));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(pay(oneStore, "purchase", "goodsKey", "gem_100", "promotionApplicable", true)));

        StoreBillingStandIn.ONE_STORE.payNextPurchasesForTest(1);
        JSONObject datum = pay(oneStore, "purchase", "goodsKey", "gem_100", "promotionApplicable", true, "extraData", new JSONObject().put("char_key", "c1"))
                .getJSONObject("data").getJSONObject("order_datum");
        assertEquals(4, datum.getInt("status"));
        // The order is completed (4) with a "ONE." payment key, the server order is recorded for
        // store "onestore" with its char_key, and the purchase is consumed.
        assertTrue(datum.getString("pg_payment_key").startsWith("ONE."));
        JSONObject order = sdk.server.payments.get(datum.getString("payment_id"));
        assertEquals("onestore", order.getString("store"));
        assertEquals("c1", order.getString("char_key"));
        assertTrue(StoreBillingStandIn.ONE_STORE.getPurchases("inapp").isEmpty());

        NcOneStorePaymentV2Unity.setOnPurchaseRepeatedlyEventListener("o", "onEvent", params());
        StoreBillingStandIn.ONE_STORE.payNextPurchasesForTest(2);
        // Both units are paid, so the run completes and sends one OneStore-domain event per unit.
        assertTrue(pay(oneStore, "purchaseRepeatedly", "goodsKey", "gem_500", "repeatCount", 2).getJSONObject("data").getBoolean("is_completed"));
        assertEquals(2, events().size());
        assertEquals(NcDomain.NcOneStorePaymentV2_PurchaseRepeatedly.getCode(), events().get(0).getInt("apiDomain"));

        // paid, then the app went away before the order was completed
        StoreBillingStandIn.ONE_STORE.payNextPurchasesForTest(1);
        StoreBillingStandIn.ONE_STORE.launchBillingFlow("gem_100", "inapp", "account-1", new ArrayList<>());
        unfinishedOrder("gem_100");
        // A paid purchase left with an undelivered order is completed by restore on OneStore's
        // path too.
        assertEquals(1, pay(oneStore, "restore").getJSONObject("data").getJSONArray("success").length());
        assertEquals("onestore", sdk.server.payments.get("p-gem_100").getString("store"));
        assertTrue(StoreBillingStandIn.ONE_STORE.getPurchases("inapp").isEmpty());
    }

    @Test
    public void oneStoreOrderCallsCreatePurchaseListAndFinishAnOrder() throws Exception {
        NcEnvironment.get().setStoreType(NcEnvironment.StoreType.ONESTORE);
        Class<?> oneStore = NcOneStorePaymentV2Unity.class;
        JSONObject created = pay(oneStore, "createOrder", "goodsKey", "gem_100", "recipientInfo", new JSONObject("{'game_server_id':'3'}")).getJSONObject("data");
        // game_server_id is given as the string "3" and comes back, and is stored on the server
        // order, as the number 3; "x" cannot be read and gives INVALID_JSON_DATA.
        assertEquals(3, created.getJSONObject("recipient_info").getInt("game_server_id"));
        assertEquals(3, sdk.server.payments.get(created.getJSONObject("order_datum").getString("payment_id")).getInt("game_server_id"));
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(),
                error(pay(oneStore, "createOrder", "goodsKey", "gem_100", "recipientInfo", new JSONObject("{'game_server_id':'x'}"))));

        StoreBillingStandIn.ONE_STORE.payNextPurchasesForTest(1);
        JSONObject datum = pay(oneStore, "purchaseManual", "oneStoreOrderDatum", created.getJSONObject("order_datum"), "promotionApplicable", true)
                .getJSONObject("data").getJSONObject("order_datum");
        // purchaseManual leaves the order paid but unfinished (status 2), so getUnfinishedOrders
        // lists it, and finishOrder completes it (4) and consumes the purchase.
        assertEquals(2, datum.getInt("status"));
        assertEquals(1, pay(oneStore, "getUnfinishedOrders").getJSONObject("data").getJSONObject("order_datum").getJSONArray("order_data").length());
        assertEquals(4, pay(oneStore, "finishOrder", "oneStoreOrderDatum", datum).getJSONObject("data").getInt("status"));
        assertTrue(StoreBillingStandIn.ONE_STORE.getPurchases("inapp").isEmpty());
    }

    @Test
    public void samsungPurchasesCarryTheRecipientAndItsOrderCallsAnswer() throws Exception {
        NcEnvironment.get().setStoreType(NcEnvironment.StoreType.SAMSUNG);
        Class<?> samsung = NcSamsungPaymentUnity.class;
        assertEquals(2, pay(samsung, "getItems", "goodsKeys", new JSONArray("['gem_100','gem_500']")).getJSONObject("data").getJSONArray("item_list").length());
        JSONObject recipient = new JSONObject("{'game_server_id':'3','char_key':'c1'}");
        StoreBillingStandIn.GALAXY_STORE.payNextPurchasesForTest(1);
        // The recipient info is echoed in the reply and stored on the server order, with
        // game_server_id as a number and store "samsung".
        JSONObject data = pay(samsung, "purchase", "goodsKey", "gem_100", "recipientInfo", recipient).getJSONObject("data");
        assertEquals("c1", data.getJSONObject("recipient_info").getString("char_key"));
        JSONObject order = sdk.server.payments.get(data.getJSONObject("order_datum").getString("payment_id"));
        assertEquals("samsung", order.getString("store"));
        assertEquals(3, order.getInt("game_server_id"));

        NcSamsungPaymentUnity.setOnPurchaseRepeatedlyEventListener("o", "onEvent", params());
        StoreBillingStandIn.GALAXY_STORE.payNextPurchasesForTest(1);
        // Only one of two units is paid, so one success is reported with a Samsung-domain event.
        assertEquals(1, pay(samsung, "purchaseRepeatedly", "goodsKey", "gem_500", "repeatCount", 2, "recipientInfo", recipient)
                .getJSONObject("data").getInt("success_count"));
        assertEquals(NcDomain.NcSamsungPayment_PurchaseRepeatedly.getCode(), events().get(0).getInt("apiDomain"));

        // the order calls; the purchased order left unfinished is restored
        JSONObject created = pay(samsung, "createOrder", "goodsKey", "gem_500").getJSONObject("data");
        // With no recipientInfo given, createOrder answers recipient_info as JSON null.
        assertEquals(JSONObject.NULL, created.get("recipient_info"));
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(),
                error(pay(samsung, "createOrder", "goodsKey", "gem_500", "recipientInfo", new JSONObject("{'game_server_id':'x'}"))));
        // The unpaid manual purchase is canceled; the paid retry leaves the order at status 2, and
        // it is listed as unfinished.
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(pay(samsung, "purchaseManual", "samsungOrderDatum", created.getJSONObject("order_datum"))));
        StoreBillingStandIn.GALAXY_STORE.payNextPurchasesForTest(1);
        assertEquals(2, pay(samsung, "purchaseManual", "samsungOrderDatum", created.getJSONObject("order_datum"))
                .getJSONObject("data").getJSONObject("order_datum").getInt("status"));
        assertEquals(1, pay(samsung, "getUnfinishedOrders").getJSONObject("data").getJSONObject("order_datum").getJSONArray("order_data").length());
        // Restore completes that unfinished order and consumes it, so finishOrder on the same
        // order afterwards finds nothing incomplete.
        assertEquals(1, pay(samsung, "restore").getJSONObject("data").getJSONArray("success").length());
        assertTrue(StoreBillingStandIn.GALAXY_STORE.getPurchases("inapp").isEmpty());
        assertEquals(NcError.Error.NOT_EXIST_INCOMPLETED_PAYMENTS.getErrorCode(),
                error(pay(samsung, "finishOrder", "samsungOrderDatum", created.getJSONObject("order_datum"))));
    }

    @Test
    public void aStoreFacadeAnswersOnlyInAnAppSetUpForItsStore() throws Exception {
        int setup = NcError.Error.IAB_SETUP.getErrorCode();
        // With the Play Store selected in setUp, the OneStore and Samsung bridges both answer
        // IAB_SETUP.
        assertEquals(setup, error(pay(NcOneStorePaymentV2Unity.class, "getItems", "goodsKeys", new JSONArray("['gem_100']"))));
        assertEquals(setup, error(pay(NcSamsungPaymentUnity.class, "createOrder", "goodsKey", "gem_100")));
        NcEnvironment.get().setStoreType(NcEnvironment.StoreType.SAMSUNG);
        // With Samsung selected, the OneStore bridge still refuses, and none of these refused
        // calls creates a server order.
        assertEquals(setup, error(pay(NcOneStorePaymentV2Unity.class, "createOrder", "goodsKey", "gem_100")));
        assertTrue(sdk.server.payments.isEmpty());
    }
}
