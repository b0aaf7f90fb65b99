/*
 * Tests the map-log path from NcLoggerUnity's Unity-style entry points to the test server's list
 * of received map logs, and the LogSaveHandler file queue that holds logs not sent at once. setUp
 * clears LogSaveHandler's static instance, then turns map logging on with a queue count of 2 and a
 * latency URL on the test server; tearDown turns map logging back on. Each send is invoked by
 * reflection with a fresh callback id, and the reply is read back by that id. Tests check either
 * the server's logs, found by their "type" field, or the queue's files directly.
 */
package com.sybenex.android.mop;

import android.os.Looper;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.LogSaveHandler;
import com.sybenex.android.mop.unity.NcLoggerUnity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NcLogger's map logs through NcLoggerUnity, and the file queue they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapLogTest {
    private SdkTestSupport sdk;
    /**
     * Pre-incremented before each send, so the first reply id is "1" and no two calls in a test
     * share an id.
     */
    private int callbackId;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
        // The field is static, so it is read and set with a null target; clearing it keeps this
        // test from reusing the queue of an earlier test.
        Field instance = LogSaveHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // its folder belongs to an earlier test's files dir
        // map_log_max_count 2 is the count at which queued logs leave, which
        // queuedLogsGoOutWhenTheirFileIsFull relies on; the latency URL makes sendLatencyLog
        // measure against the test server.
        configure("enable_map_log", "true", "enable_sdk_map_custom_log", "true", "map_log_max_count", "2",
                "latency_server_url", sdk.api + "/latency");
    }

    @After
    public void tearDown() throws Exception {
        // Only enable_map_log needs resetting here, since switchedOffNothingIsSent leaves it
        // false.
        configure("enable_map_log", "true"); // NcEnvironment outlives the test
        sdk.stop();
    }

    private static void configure(Object... keyValues) throws Exception {
        // params builds a JSON string whose "Params" member holds the pairs; that member is
        // re-wrapped as "parameters" for setConfiguration, and a refused configuration fails the
        // test at once.
        assertTrue(NcLoggerUnity.setConfiguration(params("parameters", new JSONObject(params(keyValues)).get("Params"))));
    }

    /** Calls NcLoggerUnity.<send> and returns Unity's reply. */
    private JSONObject send(String send, Object... keyValues) throws Exception {
        return sendJson(send, params(keyValues));
    }

    private JSONObject sendJson(String send, String json) throws Exception {
        String id = String.valueOf(++callbackId);
        // Finds the static four-string method named by send and calls it with object "o", method
        // "m", the new id and the JSON; the reply is then matched by that id.
        NcLoggerUnity.class.getMethod(send, String.class, String.class, String.class, String.class).invoke(null, "o", "m", id, json);
        return reply(id);
    }

    private JSONObject log(String type) {
        // Returns the first log of the type in the order the server received them; if none
        // matches, the message lists every log that did arrive.
        for (JSONObject log : sdk.server.mapLogs()) {
            if (type.equals(log.optString("type"))) {
                return log;
            }
        }
        throw new AssertionError("no " + type + " log in " + sdk.server.mapLogs());
    }

    private static LogSaveHandler queue() {
        return LogSaveHandler.get();
    }

    @Test
    public void settingsAndFieldsArriveWithEachLog() throws Exception {
        // These setters run before any send, so each log below must carry them without being
        // passed again.
        NcLoggerUnity.setUserId(params("userId", "u-7"));
        NcLoggerUnity.setReferrer(params("referrer", "ad"));
        NcLoggerUnity.setStore(params("store", "playstore"));
        NcLoggerUnity.setUserLevel(params("userLevel", 12));
        NcLoggerUnity.setUserGroup(params("userGroup1", "g1", "userGroup2", "g2"));
        NcLoggerUnity.setAbInfo(params("abInfo", new JSONObject().put("test", "B")));
        JSONObject data2 = new JSONObject().put("gold", 5).put("gems", JSONObject.NULL);
        // Install, start and end logs take the same userData1 and userData2 fields.
        for (String send : new String[]{"sendInstallLog", "sendStartLog", "sendEndLog"}) {
            assertFalse(send(send, "userData1", new JSONObject().put("k", "v"), "userData2", data2).has("error"));
        }
        assertFalse(send("sendPurchaseLog", "goodsName", "Sword", "goodsId", "g-1", "price", 1.5, "currencyCode", "USD",
                "quantity", 2, "campaignId", "c-1").has("error"));
        assertFalse(send("sendCustomLog", "name", "boss", "category", "pve", "immediately", true).has("error"));
        assertFalse(send("sendAbLog", "eventName", "ev", "value1", 0.5).has("error"));
        assertFalse(send("sendCampaignViewLog", "campaignId", "c-2", "duration", 30).has("error"));
        assertFalse(send("sendCampaignClickLog", "campaignId", "c-3").has("error"));
        assertFalse(send("sendPushLog", "pushId", "p-1").has("error"));

        JSONObject start = log("start");
        assertEquals("u-7", start.getString("user_id"));
        // Six fields are joined into one string so a single assert compares them all.
        assertEquals("ad|playstore|12|g1|g2|B", start.getString("referrer") + "|" + start.getString("store") + "|"
                + start.getInt("user_level") + "|" + start.getString("user_group1") + "|" + start.getString("user_group2")
                + "|" + start.getJSONObject("ab_info").getString("test"));
        assertEquals("v", start.getJSONObject("user_data1").getString("k"));
        assertEquals(0, start.getJSONObject("user_data2").getLong("gems")); // a JSON null counts as 0
        assertEquals(NcUtil.getUniqueIdInternal(), log("install").getString("device_id"));
        assertEquals(5, log("end").getJSONObject("user_data2").getLong("gold"));
        JSONObject purchase = log("purchase").getJSONObject("data");
        assertEquals("g-1 1.5 USD 2 c-1", purchase.getString("goods_id") + " " + purchase.getDouble("price") + " "
                + purchase.getString("currency_code") + " " + purchase.getInt("quantity") + " " + purchase.getString("campaign_id"));
        assertEquals("pve", log("custom").getJSONObject("data").getString("category"));
        assertEquals(0.5, log("ab").getJSONObject("data").getDouble("value1"), 0);
        assertEquals(30, log("campaign_view").getJSONObject("data").getLong("duration"));
        assertEquals("c-3", log("campaign_click").getJSONObject("data").getString("campaign_id"));
        assertEquals("p-1", log("push").getJSONObject("data").getString("push_id"));
        // Nine sends give nine logs: three lifecycle logs and six event logs; the custom one is
        // marked immediately, so it does not wait in the queue.
        assertEquals(9, sdk.server.mapLogs().size());
    }

    @Test
    public void latencyIsMeasuredAgainstTheLatencyServer() throws Exception {
        assertFalse(send("sendLatencyLog").has("error"));
        JSONObject data = log("latency").getJSONObject("data");
        // The URL reported in the log is the configured latency_server_url, and the measured ping
        // is never negative.
        assertEquals(sdk.api + "/latency", data.getString("url"));
        assertTrue(data.getDouble("http_ping_latency") >= 0);
    }

    @Test
    public void switchedOffNothingIsSent() throws Exception {
        // With only the custom-log switch off, the custom log is refused while the start log still
        // goes out.
        configure("enable_sdk_map_custom_log", "false");
        assertEquals(NcError.Error.NOT_SUPPORTED_FEATURE.getErrorCode(),
                send("sendCustomLog", "name", "n", "immediately", true).getJSONObject("error").getInt("error"));
        assertFalse(send("sendStartLog").has("error"));
        // The custom switch is back on here, so the refusal of the end log comes from
        // enable_map_log alone; only the start log reaches the server.
        configure("enable_map_log", "false", "enable_sdk_map_custom_log", "true");
        assertEquals(NcError.Error.NOT_SUPPORTED_FEATURE.getErrorCode(),
                send("sendEndLog").getJSONObject("error").getInt("error"));
        assertEquals(1, sdk.server.mapLogs().size());
    }

    @Test
    public void queuedLogsGoOutWhenTheirFileIsFull() throws Exception {
        // Without immediately the log is written to map_0.log_0, while "now" goes straight out,
        // hence one server log and one line in the file.
        assertFalse(send("sendCustomLog", "name", "q1").has("error"));
        assertFalse(send("sendCustomLog", "name", "now", "immediately", true).has("error"));
        assertEquals(1, sdk.server.mapLogs().size());
        assertEquals(1, queue().readLog("map_0.log_0").length);

        // q2 brings the file to the count of 2, so both queued logs are sent; they arrive off the
        // test thread, so the server is polled for up to 10 seconds.
        assertFalse(send("sendCustomLog", "name", "q2").has("error"));
        long deadline = System.currentTimeMillis() + 10000;
        while (sdk.server.mapLogs().size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        List<JSONObject> logs = sdk.server.mapLogs();
        // q1 and q2 arrive after "now", in queue order.
        assertEquals("q1 q2", logs.get(1).getJSONObject("data").getString("name") + " " + logs.get(2).getJSONObject("data").getString("name"));
        // Idling the main looper runs posted work until no saved file is reported, under the same
        // deadline.
        while (queue().getSavedFileName(null) != null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(queue().getSavedFileName(null));
    }

    @Test
    public void fileQueueRotatesAndKeepsItsSizeLimit() throws Exception {
        LogSaveHandler queue = queue();
        // With a count of 2, logs 0 and 1 fill map_0.log_0 and log 2 starts map_1.log_0.
        queue.setLogMaxCount(2);
        for (int i = 0; i < 3; i++) {
            assertTrue(queue.inputLog(new NcJSONObject("{\"n\":" + i + "}")));
        }
        // getSavedFileName(null) gives the oldest file, and passing a name gives the file after
        // it.
        assertEquals("map_0.log_0", queue.getSavedFileName(null));
        assertEquals("map_1.log_0", queue.getSavedFileName("map_0.log_0"));
        assertEquals(1, queue.readLog("map_0.log_0")[1].getInt("n"));
        assertEquals(2, queue.readLog("map_1.log_0")[0].getInt("n"));

        // A 1,048,576-byte file in the queue's folder pushes the folder over the limit set next,
        // so checkPolicy must apply the overflow policy.
        try (RandomAccessFile filler = new RandomAccessFile(new File(NcPlatformSdk.getApplicationContext().getFilesDir(), "ncmaplog/filler"), "rw")) {
            filler.setLength(1024 * 1024);
        }
        queue.setLogLimitSize(1);
        queue.setLogOverflowPolicy(1);
        assertFalse(queue.checkPolicy(10)); // the new log is refused
        queue.setLogOverflowPolicy(0);
        assertTrue(queue.checkPolicy(10)); // the oldest file makes room
        // Policy 0 removed map_0.log_0, so map_1.log_0 is now the oldest.
        assertEquals("map_1.log_0", queue.getSavedFileName(null));
    }

    @Test
    public void failedSendsStillReply() throws Exception {
        for (String send : new String[]{"sendCampaignViewLog", "sendCampaignClickLog", "sendLatencyLog", "sendPushLog"}) {
            // "{}" lacks the fields these four sends need, yet each still answers with
            // INVALID_JSON_DATA; the assert message names the failing send.
            assertEquals(send, NcError.Error.INVALID_JSON_DATA.getErrorCode(), sendJson(send, "{}").getJSONObject("error").getInt("error"));
        }
    }
}
