/*
 * Drives NcShopUnity's bridge methods against the local server with a logged-in session, game
 * account "account-1" and pg id 1. data and error unwrap a call's reply; show invokes a dialog
 * method under a chosen callback id, idles the main looper and returns the newest dialog; tap
 * clicks a view found by its resource name. Tests fill the server's rebillings, warehouse and
 * subscriptions maps, keyed by "account-1", to shape the answers. The last test clears the private
 * mInitialized flag by reflection to reach the not-initialized answer.
 */
package com.sybenex.android.mop;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sybenex.android.mop.internal.ApiStatus;
import com.sybenex.android.mop.unity.NcShopUnity;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import apiserver.PlatformApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NcShop's jobs through NcShopUnity: the refund dialogs, goods, quotas, warehouse, limits, subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
        sdk.login();
        // The server's per-account maps are keyed by "account-1", so the stored game account id
        // must match them.
        NcPreference.putGameAccountId("account-1");
        NcEnvironment.get().setPgId(1); // the stand-in's store; the environment is kept across tests
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Throws JSONException if the reply holds an error instead of data, failing the test.
     */
    private JSONObject data(String method, Object... keyValues) throws Exception {
        return sdk.call(NcShopUnity.class, method, keyValues).getJSONObject("data");
    }

    /**
     * The reverse of data: a successful reply throws here.
     */
    private int error(String method, Object... keyValues) throws Exception {
        return sdk.call(NcShopUnity.class, method, keyValues).getJSONObject("error").getInt("error");
    }

    private Dialog show(String callbackId, String method, Object... keyValues) throws Exception {
        // Invoked directly, not through sdk.call, because that would wait for a reply the dialog
        // only sends after a tap.
        NcShopUnity.class.getMethod(method, String.class, String.class, String.class, String.class)
                .invoke(null, "o", "m", callbackId, SdkTestSupport.params(keyValues));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private View tap(Dialog dialog, String id) {
        // Views are looked up by name through ResourceUtils.getIdResId in the dialog's context.
        View view = dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), id));
        view.performClick();
        return view;
    }

    @Test
    public void refundAlertAnswersByDisplayTypeAndReleasesTheLock() throws Exception {
        // displayType 1 shows the yes/no alert; yes answers status 0, and ApiStatus must no longer
        // hold the domain's lock afterwards.
        tap(show("yes", "showAbnormalRefundAlert", "displayType", 1), "btn_refund_alert_yes");
        assertEquals(0, SdkTestSupport.reply("yes").getJSONObject("data").getInt("status"));
        assertFalse(ApiStatus.isLocked(NcDomain.NcShop_ShowAbnormalRefundAlert));

        // the market warning: one confirm button, which answers no
        Dialog warning = show("warning", "showAbnormalRefundAlert", "displayType", 2);
        // displayType 2 hides the no button and relabels yes as "OK", which answers status 1.
        assertEquals(View.GONE, warning.findViewById(ResourceUtils.getIdResId(warning.getContext(), "btn_refund_alert_no")).getVisibility());
        assertEquals("OK", ((TextView) tap(warning, "btn_refund_alert_yes")).getText().toString());
        assertEquals(1, SdkTestSupport.reply("warning").getJSONObject("data").getInt("status"));
    }

    @Test
    public void refundRestrictionAnswersOnDismiss() throws Exception {
        // The restriction dialog answers once its button dismisses it; only the presence of data
        // is checked, plus the released lock.
        tap(show("ok", "showAbnormalRefundRestriction"), "btn_refund_restriction");
        assertTrue(SdkTestSupport.reply("ok").has("data"));
        assertFalse(ApiStatus.isLocked(NcDomain.NcShop_ShowAbnormalRefundRestriction));
    }

    @Test
    public void policyInfoCountsTheRebillings() throws Exception {
        // The rebilling count is read from the server's map for account-1.
        sdk.server.rebillings.put("account-1", 2);
        assertEquals(2, data("getAbnormalRefundPolicyInfo").getInt("rebilling_count"));
    }

    @Test
    public void quotasAreLeftAfterTheWarehouseAndEchoTheRecipient() throws Exception {
        // One gem_100 already in the warehouse gives a remaining count of 2, and game_server_id
        // sent as "7" comes back as the number 7.
        sdk.server.warehouse.put("account-1", new JSONArray().put(new JSONObject().put("pg_goods_key", "gem_100")));
        JSONObject recipient = new JSONObject().put("game_server_id", "7").put("char_key", "c1");
        JSONObject quotas = data("getPaymentGoodsQuotas", "goodsKeys", new JSONArray().put("gem_100"), "recipientInfo", recipient);
        assertEquals(2, quotas.getJSONArray("quotas").getJSONObject(0).getInt("remaining_count"));
        assertEquals(7, quotas.getJSONObject("recipient_info").getInt("game_server_id"));
        // "3.0" is not an integer, so the recipient is refused with INVALID_JSON_DATA before any
        // request.
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error("getPaymentGoodsQuotas", "goodsKeys", new JSONArray().put("gem_100"),
                "recipientInfo", new JSONObject().put("game_server_id", "3.0")));

        // Goods id 1002 in currency group 1 resolves to gem_500; with no recipient given,
        // recipient_info is null.
        quotas = data("getGameGoodsQuotas", "goodsIds", new JSONArray().put("1002"), "currencyGroupId", "1");
        assertEquals("gem_500", quotas.getJSONArray("quotas").getJSONObject(0).getString("pg_goods_key"));
        assertTrue(quotas.isNull("recipient_info"));
    }

    @Test
    public void warehouseItemsComeFilteredByPageFromPageOne() throws Exception {
        JSONArray items = new JSONArray();
        // Three of the four items are gem_100, so filtering by that key gives total_count 3. Page
        // 2 of size 2 then holds only the third match, which shows that pages count from 1.
        for (String key : new String[]{"gem_100", "gem_500", "gem_100", "gem_100"}) {
            items.put(new JSONObject().put("pg_goods_key", key));
        }
        sdk.server.warehouse.put("account-1", items);
        JSONObject page = data("getMyWarehouseItems", "parameters", new JSONObject().put("pg_goods_key", "gem_100"), "pageIndex", 2, "pageSize", 2);
        assertEquals(3, page.getInt("total_count"));
        assertEquals(1, page.getJSONArray("items").length());
        // pageIndex 0 is rejected as INVALID_PARAMETER.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error("getMyWarehouseItems", "pageIndex", 0, "pageSize", 2));
    }

    @Test
    public void registeredLimitComesBackForItsRecipient() throws Exception {
        assertEquals(2, data("getLimits").getJSONArray("limits").length());
        JSONObject recipient = new JSONObject().put("game_server_id", 7).put("char_key", "c1");
        assertTrue(data("getMyLimit", "recipientInfo", recipient).isNull("limit"));
        // Registers month_50 for game server 7 and char c1; getMyLimit then returns its amount
        // with the game account filled in.
        data("registerMyLimit", "limitId", "month_50", "recipientInfo", recipient);

        JSONObject mine = data("getMyLimit", "recipientInfo", recipient);
        assertEquals(50000, mine.getJSONObject("limit").getInt("amount"));
        assertEquals("account-1", mine.getJSONObject("limit").getString("game_account_id"));
        // put changes the same recipient object, and for game server 8 no limit is found, so the
        // limit is tied to the game server.
        assertTrue(data("getMyLimit", "recipientInfo", recipient.put("game_server_id", 8)).isNull("limit"));
        // An unknown limit id returns the server's own not-found code unchanged.
        assertEquals(PlatformApiServer.ERROR_NOT_FOUND, error("registerMyLimit", "limitId", "no_such"));
    }

    @Test
    public void goodsListsAndPolicyFollowTheKeys() throws Exception {
        JSONArray display = data("getGameGoodsListForDisplay", "displayKey", "pass", "currencyGroupId", "1").getJSONArray("goods");
        assertEquals("pass_month", display.getJSONObject(0).getString("pg_goods_key"));
        assertEquals(1, data("getMarketGoods", "goodsKeys", new JSONArray().put("gem_500")).getJSONArray("goods").length());
        assertEquals(1, data("getGameGoodsList", "goodsKeys", new JSONArray().put("gem_100")).getJSONArray("goods").length());
        // getMyGameGoodsPolicy reports a remaining count of 3 for gem_100 when the warehouse is
        // empty.
        assertEquals(3, data("getMyGameGoodsPolicy", "goodsKeys", new JSONArray().put("gem_100"))
                .getJSONArray("policies").getJSONObject(0).getInt("remaining_count"));
    }

    @Test
    public void subscriptionsOfTheUserAndOfTheStore() throws Exception {
        assertEquals(0, data("getMySubscriptions").getJSONArray("subscriptions").length());
        // Subscriptions are listed once the server maps account-1 to pass_month, with the goods
        // key filled in.
        sdk.server.subscriptions.put("account-1", List.of("pass_month"));
        assertEquals("pass_month", data("getMySubscriptions").getJSONArray("subscriptions").getJSONObject(0).getString("pg_goods_key"));
        assertEquals(1, data("getSubscriptions").getJSONArray("subscriptions").length());
        // With pg id 3 the store list is empty, so it follows the environment's pg id; setUp sets
        // it back to 1 for the next test.
        NcEnvironment.get().setPgId(3);
        assertEquals(0, data("getSubscriptions").getJSONArray("subscriptions").length());
    }

    @Test
    public void withoutSessionOnlyTheGoodsListAnswers() throws Exception {
        // With no session, session-bound calls, the refund dialog included, answer
        // INVALID_SESSION, while getGameGoodsList still answers.
        NcPreference.removeSession();
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error("getLimits"));
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error("showAbnormalRefundAlert", "displayType", 1));
        assertEquals(2, data("getGameGoodsList", "goodsKeys", new JSONArray().put("gem_100").put("gem_500")).getJSONArray("goods").length());
        // mInitialized is a private static flag; setting it false makes even the goods list answer
        // NOT_INITIALIZED.
        java.lang.reflect.Field initialized = NcPlatformSdk.class.getDeclaredField("mInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false); // before initialize, not even the goods list
        assertEquals(NcError.Error.NOT_INITIALIZED.getErrorCode(), error("getGameGoodsList", "goodsKeys", new JSONArray().put("gem_100")));
    }
}
