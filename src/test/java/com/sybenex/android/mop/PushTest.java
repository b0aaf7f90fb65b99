/*
 * Robolectric tests for push features reached through NcPushUnity. They cover device token
 * registration and options, topics, local notifications scheduled on the shadow AlarmManager and
 * fired, remote messages handed to PushMessaging.deliver with action buttons, and the push
 * agreement dialog. setUp allows exact alarms, clears stored FCM messages and registers a launcher
 * activity so notification taps have somewhere to go. Synchronous calls go through call(),
 * asynchronous ones are read back with reply(id), and work posted to the main looper or the server
 * is awaited by polling.
 */
package com.sybenex.android.mop;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.CheckBox;

import com.sybenex.android.mop.unity.NcPushUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NcPush's jobs through NcPushUnity: device token and topics, local and remote notifications, buttons, agreement. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * System services come from the Robolectric application, so their shadows record alarms and
     * notifications for the assertions.
     */
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final android.app.NotificationManager notifications =
            (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
        // Exact alarms must be allowed for scheduling to succeed;
        // schedulingArithmeticAndItsRefusals switches this off to get RESOURCE_DENY.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Cleared so stored-message checks, such as the emptiness after sendPushMessage, start
        // from nothing.
        NcPreference.removeFcmMessages();
        // the game's activity is the app's launcher: a tap without a click_action opens it
        ComponentName game = new ComponentName(app, android.app.Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    private JSONObject call(String method, Object... keyValues) throws Exception {
        // Forwards to sdk.call on NcPushUnity with the given key/value pairs.
        return sdk.call(NcPushUnity.class, method, keyValues);
    }

    private static int error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getInt("error");
    }

    @Test
    public void deviceTokenIsRegisteredWithTheSignUpChoicesChangedAndDropped() throws Exception {
        sdk.login();
        // The night push value set beforehand shows up in the registration reply, while
        // ad_push_enable comes from the call's options.
        PushManager.get().setNightPushValue("1");
        JSONObject device = call("registerDeviceToken", "options", new JSONObject().put("ad_push_enable", "0")).getJSONObject("data");
        assertEquals(NcPreference.getFcmDeviceToken(), device.getString("device_token"));
        // The token returned is the one stored in preferences, and it starts with the
        // "1234567890:" prefix.
        assertTrue(device.getString("device_token").startsWith("1234567890:"));
        assertEquals("0", device.getString("ad_push_enable"));
        assertEquals("1", device.getString("night_push_enable"));

        // Updating one option changes only that field, as the info read back shows.
        call("updateDeviceTokenOptions", "options", new JSONObject().put("night_push_enable", "0"));
        assertEquals("0", call("getDeviceTokenInfo").getJSONObject("data").getString("night_push_enable"));
        assertTrue(call("unregisterDeviceToken").has("data"));
        // Once unregistered, asking for the info fails with error 1404.
        assertEquals(1404, error(call("getDeviceTokenInfo")));
        // Cleared so the value set above doesn't carry into other tests.
        PushManager.get().removeNightPushValue();
    }

    @Test
    public void tokenCallsNeedASessionAndAToken() throws Exception {
        // Without a session, registration fails with INVALID_SESSION; with a session but no stored
        // token, info fails with GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.
        NcPreference.removeSession();
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error(call("registerDeviceToken")));
        sdk.login();
        NcPreference.removeFcmDeviceToken();
        assertEquals(NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getErrorCode(), error(call("getDeviceTokenInfo")));
    }

    @Test
    public void topicsAreAssignedAndRemoved() throws Exception {
        sdk.login();
        call("registerDeviceToken");
        // The reply lists the topics now assigned: "true" adds news.
        JSONArray topics = call("assignDeviceTopics", "options", new JSONObject().put("news", "true")).getJSONObject("data").getJSONArray("topics");
        assertEquals("[\"news\"]", topics.toString());
        // "false" removes news and "1" counts as enabled, so only events remains.
        topics = call("assignDeviceTopics", "options", new JSONObject().put("news", "false").put("events", "1")).getJSONObject("data").getJSONArray("topics");
        assertEquals("[\"events\"]", topics.toString());
    }

    @Test
    public void localNotificationIsScheduledShownOpenedAndCancelled() throws Exception {
        // push_id and extra_data ride along with the notification and come back from
        // getNotification after the tap.
        JSONObject options = new JSONObject().put("foreground", "true").put("push_id", "p7").put("extra_data", "x");
        // An icon name that resolves to nothing doesn't stop the registration.
        assertTrue(call("registerLocalNotificationWithInterval", "intervalSeconds", 60, "notificationId", 7, "title", "T",
                "message", "M", "iconName", "no_such_icon", "options", options).has("data"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The trigger time is about now plus 60 s (60000 ms), within 2 s.
        assertEquals(System.currentTimeMillis() + 60000, alarm.getTriggerAtMs(), 2000);

        shadowOf(alarms).fireAlarm(alarm);
        Notification shown = awaitNotification(7);
        assertEquals("T", shown.extras.getString(Notification.EXTRA_TITLE));
        // The tap's started activity is set as the Unity activity's intent, which getNotification
        // reads.
        shown.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        UnityPlayer.currentActivity.setIntent(opened);
        assertEquals("{\"push_id\":\"p7\",\"notification_id\":\"7\",\"type\":\"Local\",\"extra_data\":\"x\"}", NcPushUnity.getNotification());
        // The notification data is handed out once; a second read gives an empty object.
        assertEquals("{}", NcPushUnity.getNotification());

        call("registerLocalNotificationWithInterval", "intervalSeconds", 60, "notificationId", 7, "title", "T",
                "message", "M", "iconName", "i", "options", options);
        // Unregistering id 7 removes the alarm that was just scheduled again.
        call("unregisterLocalNotification", "notificationId", 7);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    private Notification awaitNotification(int id) throws Exception {
        // Polls up to 500 times, idling the main looper and sleeping 10 ms each time; returns null
        // if the notification never appears.
        for (int i = 0; i < 500 && shadowOf(notifications).getNotification(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void schedulingArithmeticAndItsRefusals() throws Exception {
        // repeat_interval is in seconds: 2592000 s is 30 days, so the alarm repeats every 2592000
        // × 1000 = 2592000000 ms.
        Map<String, Object> thirtyDays = Map.of("repeat", "true", "repeat_interval", "2592000");
        call("registerLocalNotificationWithInterval", "intervalSeconds", 1, "notificationId", 1, "title", "T",
                "message", "M", "iconName", "i", "options", new JSONObject(thirtyDays));
        assertEquals(2592000000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        // A past calendar time with an hourly repeat gets an interval of 3600000 ms.
        call("registerLocalNotificationWithCalendar", "scheduledTime", "2020-01-01T00:30:00Z", "notificationId", 2, "title", "T",
                "message", "M", "iconName", "i", "options", new JSONObject().put("repeat", "true").put("repeat_unit", "hour"));
        ShadowAlarmManager.ScheduledAlarm hourly = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(3600000L, hourly.getIntervalMs());
        // The trigger isn't left in the past (60 s slack), and (trigger / 60000) % 60 gives minute
        // 30, the minute of the given time.
        assertTrue(hourly.getTriggerAtMs() >= System.currentTimeMillis() - 60000);
        assertEquals(30, (hourly.getTriggerAtMs() / 60000) % 60);

        // A missing scheduledTime is an invalid parameter, and unregistering without an id reports
        // the UnregisterLocalNotification domain.
        JSONObject noTime = call("registerLocalNotificationWithCalendar", "notificationId", 3, "title", "T", "message", "M", "iconName", "i");
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(noTime));
        assertEquals(NcDomain.NcPush_UnregisterLocalNotification.getCode(), call("unregisterLocalNotification").getJSONObject("error").getInt("domain"));

        // With exact alarms refused, registering an interval notification fails with
        // RESOURCE_DENY.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(NcError.Error.RESOURCE_DENY.getErrorCode(), error(call("registerLocalNotificationWithInterval", "intervalSeconds", 1,
                "notificationId", 4, "title", "T", "message", "M", "iconName", "i")));
    }

    @Test
    public void remoteMessageShowsItsButtonAndATapReportsTheActionKey() throws Exception {
        sdk.login();
        // Points button reports at the test server so the tap's action key lands in pushActions.
        NcPreference.putPushButtonActionUrl(sdk.api + apiserver.PlatformApiServer.PUSH_ACTION_PATH);
        JSONArray buttons = new JSONArray().put(new JSONObject().put("action_name", "accept").put("text", "Accept"));
        assertTrue(call("registerActionableButtons", "info", buttons).has("data"));

        // action_name matches the registered button, and action_key k1 is what the tap reports.
        Map<String, String> message = Map.of("notification_id", "5", "title", "Gift", "message", "A gift", "icon", "ncmop_notification_default",
                "foreground", "true", "action_name", "accept", "action_key", "k1", "push_id", "p5");
        assertTrue(PushMessaging.deliver(app, message));
        // A message without action_name gets no buttons; it is the second delivered and carries
        // number 2.
        assertTrue(PushMessaging.deliver(app, Map.of("notification_id", "6", "title", "T", "message", "M", "icon", "i", "foreground", "true")));
        Notification shown = shadowOf(notifications).getNotification(5);
        assertEquals(2, shadowOf(notifications).getNotification(6).number);
        assertEquals("Accept", shown.actions[0].title.toString());
        assertNull(shadowOf(notifications).getNotification(6).actions);

        // Tapping the button removes notification 5 and starts a service; Robolectric only records
        // the start, so the service is built and run here.
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(5));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
        // Polls until the server has recorded an action key.
        for (int i = 0; i < 500 && sdk.server.pushActions.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[k1]", sdk.server.pushActions.toString());

        shown.contentIntent.send();
        // A content tap of a remote message opens an activity whose type extra is FCM.
        assertEquals("FCM", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("type"));
        // Reporting p5 empties the stored FCM messages, and a map log with push_id p5 reaches the
        // server; that check polls without idling the looper.
        NcPushUnity.sendPushMessage("p5", "5", true, null);
        assertTrue(NcPreference.getFcmMessages().isEmpty());
        for (int i = 0; i < 500 && !sdk.server.mapLogs().toString().contains("\"push_id\":\"p5\""); i++) {
            Thread.sleep(10);
        }
        assertTrue(sdk.server.mapLogs().toString().contains("\"push_id\":\"p5\""));
    }

    @Test
    public void pushAgreementIsAskedUnderTheShowingLockAndStored() throws Exception {
        // While this dialog is showing, a second request fails with UNKNOWN, which is the showing
        // lock under test.
        NcPushUnity.showPushAgreement("o", "m", "a1", params());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(NcError.Error.UNKNOWN.getErrorCode(), error(call("showPushAgreement")));
        ((CheckBox) dialog.findViewById(R.id.chk_push_night)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject options = reply("a1").getJSONObject("data").getJSONObject("push_options");
        assertEquals("{\"ad_push_enable\":\"0\",\"night_push_enable\":\"1\"}", options.toString());
        assertEquals(options.toString(), NcPreference.getPushAgreements());
        assertEquals("1", PushManager.get().getNightPushValue());

        NcPushUnity.showPushAgreement("o", "m", "a2", params());
        shadowOf(Looper.getMainLooper()).idle();
        // The next dialog starts with the night box checked from the stored value, and cancelling
        // replies USER_CANCELED.
        assertTrue(((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.chk_push_night)).isChecked());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(reply("a2")));
        // Clears both stored values so later tests start without an agreement.
        PushManager.get().removeNightPushValue();
        PushManager.get().removeAdPushValue();
    }
}
