/*
 * Tests guest login and the session lifecycle through NcAuthUnity, using SdkTestSupport.call
 * against a local PlatformApiServer that is started and initialized before each test. What the
 * device keeps is read and written directly through NcPreference (the guest token and the
 * session), and sdk.server lets a test expire a session or inspect the last request headers.
 * Several tests plant a value in NcPreference and then check how the server's answer to it is
 * handled.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.unity.NcAuthUnity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.PlatformApiServer;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Guest login, session verify / ping / logout, the authn token and logins with it, through NcAuthUnity. */
@RunWith(RobolectricTestRunner.class)
public class AuthSessionTest {
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    private JSONObject call(String method, Object... keyValues) throws Exception {
        return sdk.call(NcAuthUnity.class, method, keyValues);
    }

    private JSONObject login() throws Exception {
        return call("login", "loginType", "guest").getJSONObject("data");
    }

    @Test
    public void guestLoginReusesItsTokenUntilRemoved() throws Exception {
        // The stored guest token brings back the same game account after logout. Only
        // removeGuestToken makes the next guest login create a new account.
        String account = login().getString("game_account_id");
        assertEquals("guest", NcAuthUnity.getLastLoggedInLoginType(params()));
        call("logout");
        assertEquals(account, login().getString("game_account_id"));

        assertTrue(NcAuthUnity.removeGuestToken(params()));
        assertNotEquals(account, login().getString("game_account_id"));
    }

    @Test
    public void guestTokenTheServerNoLongerKnowsIsDropped() throws Exception {
        // A token the server does not know is planted. Login must answer ERROR_ACCOUNT_NOT_FOUND
        // and clear the token, where either null or empty counts as cleared, and the next guest
        // login then succeeds.
        NcPreference.putGuestToken("token-of-a-removed-account");
        assertEquals(PlatformApiServer.ERROR_ACCOUNT_NOT_FOUND, call("login", "loginType", "guest").getJSONObject("error").getInt("error"));
        assertTrue(NcPreference.getGuestToken() == null || NcPreference.getGuestToken().isEmpty());
        login();
    }

    @Test
    public void loginRefusesTypesTheFacadeDoesNotTake() throws Exception {
        // "nct" and "ncj" are refused with INVALID_PARAMETER just like an unknown string.
        for (String type : new String[]{"nct", "ncj", "no_such_type"}) {
            assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), call("login", "loginType", type).getJSONObject("error").getInt("error"));
        }
    }

    @Test
    public void verifyAndPingReadTheSessionAndRefreshAnExpiredOne() throws Exception {
        String account = login().getString("game_account_id");
        // The session in NcPreference and the one NcAuth reports must be the same value.
        String session = NcPreference.getSession();
        assertEquals(session, NcAuth.getCurrentSession().getString("session"));

        // After the server expires the session, verifySession still returns the account and the
        // stored session changes, which shows it was refreshed rather than rejected.
        sdk.server.expireSession(session);
        assertEquals(account, call("verifySession").getJSONObject("data").getString("game_account_id"));
        assertNotEquals(session, NcPreference.getSession());

        assertEquals(account, call("ping").getJSONObject("data").getString("game_account_id"));
        // ping tags its request with the NcAuth_Ping domain code as a decimal string in the
        // NCSDK-API-Domain header.
        assertEquals(String.valueOf(NcDomain.NcAuth_Ping.getCode()), sdk.server.lastHeaders.getFirst("NCSDK-API-Domain"));
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndClearsItHereEvenWhenRefused() throws Exception {
        login();
        String session = NcPreference.getSession();
        // Replaying the old session after logout is rejected with ERROR_INVALID_SESSION, which
        // shows that the server ended it and not only the client.
        assertTrue(call("logout").has("data"));
        assertTrue(NcPreference.getSession() == null || NcPreference.getSession().isEmpty());
        NcPreference.putSession(session);
        assertEquals(PlatformApiServer.ERROR_INVALID_SESSION, call("verifySession").getJSONObject("error").getInt("error"));

        login();
        // Even with a session the server does not know, logoutAll answers with data and clears the
        // stored session.
        NcPreference.putSession("unknown-session");
        assertTrue(call("logoutAll").has("data"));
        assertTrue(NcPreference.getSession() == null || NcPreference.getSession().isEmpty());
    }

    @Test
    public void authnTokenLogsTheSameUserIn() throws Exception {
        String account = login().getString("game_account_id");
        // The token is issued for this SDK's own appId and remains usable after logout.
        String token = call("getAuthnToken", "targetAppId", sdk.appId).getJSONObject("data").getString("authn_token");
        call("logout");

        assertEquals(account, call("loginByAuthnToken", "authnToken", token).getJSONObject("data").getString("game_account_id"));
        call("logout");
        // The provider code is passed with spaces around it, and login must still succeed.
        assertEquals(account, call("loginByAuthnTokenForDev", "authnToken", token, "authProviderCode", " NP ")
                .getJSONObject("data").getString("game_account_id"));
        assertFalse(NcPreference.getSession().isEmpty());
    }
}
