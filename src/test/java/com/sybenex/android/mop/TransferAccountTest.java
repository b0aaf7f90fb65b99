/*
 * Drives the account-transfer flows of NcAuthUnity against sdk.server. A test seeds one user's
 * session with loginAs, creates a transfer code or a transfer-account session, switches user, and
 * then checks which game account the stored session ends up on. loginAs writes straight into
 * NcPreference instead of calling login, so each test decides who it acts as, and setUp does not
 * log in at all. call, account and error wrap SdkTestSupport.call and read the reply's data or
 * error.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcUserUnity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static org.junit.Assert.assertEquals;

/** Transfer code and transfer account, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class TransferAccountTest {
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** Stores a stand-in session of that user, as a login would. */
    private void loginAs(String userId, String gameAccountId) {
        // The session and secret are issued by the server, so later requests signed with them are
        // accepted; optString gives "" when a key is missing.
        JSONObject s = sdk.server.issueSession(userId, gameAccountId);
        NcPreference.putSession(s.optString("session"));
        NcPreference.putSessionSecret(s.optString("session_secret"));
        NcPreference.putGameAccountId(gameAccountId);
    }

    /** NcAuthUnity.method(object, callback, callbackId, {"Params":{...}}) -> its reply. */
    private JSONObject call(String method, Object... params) throws Exception {
        return sdk.call(NcAuthUnity.class, method, params);
    }

    private static String account(JSONObject reply) {
        // optString answers "" instead of throwing when data has no game_account_id.
        return reply.optJSONObject("data").optString("game_account_id");
    }

    private static int error(JSONObject reply) {
        return reply.optJSONObject("error").optInt("error");
    }

    @Test
    public void transferCodeMovesTheGameAccountAndMovableStateFollows() throws Exception {
        loginAs("user-a", "ga-a");
        // Result 1 while user-a still holds ga-a; after the account moves away, the same check
        // answers 0.
        assertEquals(1, call("getGameAccountIdMovableState").getJSONObject("data").getInt("result"));
        String code = call("createTransferCode").getJSONObject("data").getString("transfer_code");
        // Switching to user-b before redeeming means the code is used by a different user than the
        // one who created it.
        loginAs("user-b", "ga-b");
        assertEquals("ga-a", account(call("getGameAccountInfoByTransferCode", "transferCode", code)));

        // Redeeming the code moves ga-a onto user-b's session, and the locally stored game account
        // id follows it.
        assertEquals("ga-a", account(call("moveGameAccountIdByTransferCode", "transferCode", code)));
        assertEquals("ga-a", NcUserUnity.getGameAccountId(params()));
        // Back as user-a with no game account stored; ga-a has moved away, so the movable state is
        // now 0.
        loginAs("user-a", null);
        assertEquals(0, call("getGameAccountIdMovableState").getJSONObject("data").getInt("result"));
    }

    @Test
    public void transferAccountMovesTheGameAccountAndSwitchesToTheCreatedSession() throws Exception {
        loginAs("user-a", "ga-a");
        // Creates a guest-login session whose game account is the transfer target; transferAccount
        // then moves ga-a onto it and switches the stored session, which is why the last login
        // type becomes "guest".
        String target = account(call("loginForTransferAccount", "targetLoginType", "guest"));

        assertEquals("ga-a", account(call("transferAccount", "targetGameAccountId", target)));
        assertEquals("ga-a", NcUserUnity.getGameAccountId(params()));
        assertEquals("guest", NcAuthUnity.getLastLoggedInLoginType(params()));
    }

    @Test
    public void loginByTransferAccountSessionSwitchesWithoutMoving() throws Exception {
        loginAs("user-a", "ga-a");
        String target = account(call("loginForTransferAccount", "targetLoginType", "guest"));

        // Switching to the transfer session leaves the target's own game account in place. It also
        // uses up that session, so a following transferAccount answers SESSION_NOT_CREATED.
        assertEquals(target, account(call("loginByTransferAccountSession")));
        assertEquals(target, NcUserUnity.getGameAccountId(params()));
        assertEquals(NcError.Error.SESSION_NOT_CREATED.getErrorCode(), error(call("transferAccount", "targetGameAccountId", target)));
    }

    @Test
    public void sameMovedAndUnknownGameAccountsAreRefused() throws Exception {
        // A real guest login, so a guest transfer login afterwards resolves to this same game
        // account and is refused.
        call("login", "loginType", "guest");
        assertEquals(NcError.Error.GAME_ACCOUNT_ID_ARE_THE_SAME.getErrorCode(), error(call("loginForTransferAccount", "targetLoginType", "guest")));
        // the refused session is not one to transfer to
        String own = NcUserUnity.getGameAccountId(params());
        assertEquals(NcError.Error.SESSION_NOT_CREATED.getErrorCode(), error(call("transferAccount", "targetGameAccountId", own)));
        String code = call("createTransferCode").getJSONObject("data").getString("transfer_code");

        loginAs("user-b", "ga-b");
        // The first redemption succeeds; redeeming the same code again answers 3780.
        call("moveGameAccountIdByTransferCode", "transferCode", code);
        assertEquals(3780, error(call("moveGameAccountIdByTransferCode", "transferCode", code)));
        // the guest token kept on the device names the user whose game account moved away
        assertEquals(NcError.Error.GAME_ACCOUNT_ID_NOT_FOUND.getErrorCode(), error(call("loginForTransferAccount", "targetLoginType", "guest")));
    }
}
