/*
 * Checks which single key and value pairs NcEnvironment.setEnvironment accepts, since set wraps
 * one pair in a map and returns the method's verdict. NcEnvironment is a singleton that outlives
 * each test, so a test that changes a value others read sets it back.
 */
package com.sybenex.android.mop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** NcEnvironment.setEnvironment's whitelist and value rules. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentRulesTest {

    /**
     * Each call sends exactly one pair. A true result means the whole map was accepted.
     */
    private static boolean set(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return NcEnvironment.get().setEnvironment(map);
    }

    @Test
    public void numbersNeedTheirRange() {
        // 999 and -5 are refused, while " 1000" is trimmed, accepted and stored as 1000, so the
        // lower bound of 1000 is inclusive.
        assertFalse(set("api_gate_timeout", "999"));
        assertFalse(set("api_gate_timeout", "-5"));
        assertTrue(set("api_gate_timeout", " 1000"));
        assertEquals(1000, NcEnvironment.get().getApiGateTimeout());
        // map_log_max_count accepts 0 but not a decimal, and pg_id accepts 13 but not 113.
        assertTrue(set("map_log_max_count", "0"));
        assertFalse(set("map_log_max_count", "1.5"));
        assertTrue(set("pg_id", "13"));
        assertFalse(set("pg_id", "113"));
    }

    @Test
    public void flagsAndChoicesAcceptOnlyTheirWords() {
        // The flag word is matched without regard to case, but only true or false words are taken,
        // and "yes" is not.
        assertTrue(set("enable_log", "TRUE"));
        assertFalse(set("enable_log", "yes"));
        // The choice is trimmed and matched without regard to case, and USER_ID switches the
        // environment to user id mode.
        assertTrue(set("id_type", " USER_ID"));
        assertTrue(NcEnvironment.get().isBasedOnUserId());
        assertTrue(set("id_type", "game_account_id")); // NcEnvironment outlives the test
        assertFalse(set("id_type", "device_id"));
        assertTrue(set("store_type", "onestore"));
        assertFalse(set("store_type", "appstore"));
    }

    @Test
    public void otherKeysMustBeKnownAndNotEmpty() {
        // A blank value and an unknown key are both refused.
        assertFalse(set("api_url", " "));
        assertFalse(set("unknown_key", "x"));
        // policy_info is parsed as JSON, so its gdpr entry's enable flag becomes readable.
        assertTrue(set("policy_info", "{\"gdpr\":{\"enable\":true,\"url\":\"http://127.0.0.1/gdpr\"}}"));
        assertTrue(NcEnvironment.get().getPolicyEnable("gdpr"));
        // Both a null map and an empty map are accepted as having nothing to set.
        assertTrue(NcEnvironment.get().setEnvironment(null));
        assertTrue(NcEnvironment.get().setEnvironment(Collections.<String, String>emptyMap()));
    }
}
