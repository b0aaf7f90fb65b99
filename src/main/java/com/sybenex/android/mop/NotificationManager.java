/*
 * Schedules local notifications with AlarmManager and turns FCM or alarm payloads into system
 * notifications. The register methods pack the title, message, icon and selected options into a
 * Bundle. That Bundle rides on a broadcast PendingIntent for NcAlarmReceiver whose request code is
 * the notification ID, so unregisterLocalNotification can rebuild a matching PendingIntent and
 * cancel it. showNotification flattens a Bundle or map into NotificationData through
 * generateNotificationData, filters on app state and required fields, and builds a
 * NotificationCompat notification. It then posts the notification at once or after a background
 * image download. One instance is made lazily by get; its constructor creates the notification
 * channel and stores the context in a static field that the button-action PendingIntent uses.
 */
package com.sybenex.android.mop;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

class NotificationManager extends BaseManager {

    private static final String TAG = NotificationManager.class.getSimpleName();

    public static final String ACTION_FCM_RECEIVE = "com.sybenex.android.mop.ACTION_FCM_RECEIVE";
    static final String ACTION_LOCAL_NOTIFICATION = "com.sybenex.android.mop.ACTION_LOCAL_NOTIFICATION";

    static final String TYPE_LOCAL = "Local";
    static final String TYPE_FCM = "FCM";

    /**
     * Durations are counted in seconds, and callers multiply by 1000 for AlarmManager
     * milliseconds; for example WEEK is 604800 seconds, which becomes 604,800,000 ms.
     */
    static final long SECOND = 1;
    static final long MINUTE = SECOND * 60;
    static final long HOUR = MINUTE * 60;
    static final long DAY = HOUR * 24;
    static final long WEEK = DAY * 7;

    /**
     * This ID is used for the group summary notification, and on Android 6 (M) and below every FCM
     * push is posted under it, so each new push replaces the previous one.
     */
    static final int FCM_NOTIFICATION_ID = Integer.MIN_VALUE;

    /**
     * These keys name entries both in the alarm Bundle and in the string map that showNotification
     * reads back, so both sides must use the same constants.
     */
    static final String KEY_NOTIFICATION_ID = "notification_id";
    static final String KEY_TYPE = "type";
    static final String KEY_REF = "ref";
    static final String KEY_PUSH_ID = "push_id";
    static final String KEY_TITLE = "title";
    static final String KEY_MESSAGE = "message";
    static final String KEY_ICON = "icon";
    static final String KEY_LARGE_ICON = "large_icon";
    static final String KEY_TICKER = "ticker";
    static final String KEY_COLOR = "color";
    static final String KEY_FOREGROUND = "foreground";
    static final String KEY_BIG_TEXT = "big_text";
    static final String KEY_EXTRA_DATA = "extra_data";
    static final String KEY_IMAGE_URL = "image_url";
    static final String KEY_LANDING_URL = "landing_url";
    static final String KEY_CLICK_ACTION = "click_action";
    static final String KEY_BUTTON_ACTION_NAME = "action_name";
    static final String KEY_BUTTON_ACTION_KEY = "action_key";

    static final String KEY_REPEAT = "repeat";
    static final String KEY_REPEAT_INTERVAL = "repeat_interval";
    static final String KEY_REPEAT_UNIT = "repeat_unit";

    /**
     * Both fields are set only by the first constructor call; later get calls keep the first
     * context.
     */
    private static NotificationManager instance = null;
    private static Context mContext = null;
    private final static String PRIMARY_CHANNEL_ID = "sybenex";

    /**
     * On Android 8 (O) and later, notifications need a channel, so the single "sybenex" channel is
     * created here before any builder refers to PRIMARY_CHANNEL_ID.
     */
    private NotificationManager(Context context) {
        mContext = context;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel primaryChannel = new NotificationChannel(PRIMARY_CHANNEL_ID, PRIMARY_CHANNEL_ID, android.app.NotificationManager.IMPORTANCE_DEFAULT);
            primaryChannel.setShowBadge(true);
            getManager(context).createNotificationChannel(primaryChannel);
        }
    }

    /**
     * Lazy creation with a second null check inside the lock, so concurrent first calls construct
     * one instance; the context argument is ignored once an instance exists.
     */
    static NotificationManager get(Context context) {
        if (null == instance) {
            synchronized (NotificationManager.class) {
                if (null == instance) {
                    instance = new NotificationManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Schedules a one-shot or repeating alarm `seconds` from now and reports success or failure
     * through the callback, which may be null.
     */
    void registerLocalNotificationWithInterval(Context context, int seconds, int notificationID, String title, String message, String icon, Map<String, String> options, NcCallback callback, MetaData metaData) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // in case of android OS version 12(Android 12) or greater, check permission
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The permission check stops registration only when a callback is present; with a null
            // callback, scheduling continues even if exact alarms are not allowed.
            if (!alarmManager.canScheduleExactAlarms() && null != callback) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.RESOURCE_DENY, "permission error"));
                return;
            }
        }
        // build local notification data
        Bundle data = getPayloadFromOptions(options);
        // The ID is stored as a string because generateNotificationData reads every payload value
        // back as a string and parses it with Integer.parseInt.
        data.putString(KEY_NOTIFICATION_ID, String.valueOf(notificationID));
        data.putString(KEY_TITLE, title);
        data.putString(KEY_MESSAGE, message);
        data.putString(KEY_ICON, icon);

        Intent intent = new Intent(context, NcAlarmReceiver.class);
        intent.putExtra("data", data);
        // The request code is the notification ID, so registering again with the same ID cancels
        // the earlier PendingIntent and its pending alarm no longer fires. Android 12 requires an
        // explicit mutability flag, which is why FLAG_IMMUTABLE is added there.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, notificationID, intent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar c = Calendar.getInstance();
        // Alarm time is the current time plus the delay; for example, 30 seconds requested at
        // 10:00:00 gives 10:00:30.
        c.add(Calendar.SECOND, seconds); // + after

        int repeatInterval = 0;
        // A missing or non-numeric repeat_interval makes parseInt throw, which is swallowed and
        // leaves 0, so the alarm falls back to one-shot.
        try {
            repeatInterval = Integer.parseInt(data.getString(KEY_REPEAT_INTERVAL));
        } catch (Exception e) {
        }

        try {
            // Repeats only when repeat is exactly "true" and the interval is positive. The
            // interval is in seconds, and the 1000L long multiply keeps large values from
            // overflowing int; for example, 3600 becomes 3,600,000 ms.
            if (TextUtils.equals(data.getString(KEY_REPEAT), "true") && repeatInterval > 0) {
                setRepeatingAlarm(context, c.getTimeInMillis(), repeatInterval * 1000L, alarmIntent);
            } else {
                setAlarm(context, c.getTimeInMillis(), alarmIntent);
            }
        } catch (Exception e) {
            // Any exception thrown while scheduling is reported with the same alarm-count message,
            // and no success callback follows.
            if (null != callback) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.UNKNOWN, "Exceeding the number of alarms that can be registered."));
            }
            return;
        }

        if (null != callback) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * Like the interval variant, but the time comes from a Calendar, and repeat_unit picks hourly,
     * daily or weekly repetition aligned to that calendar's fields.
     */
    void registerLocalNotificationWithCalendar(Context context, Calendar calendar, int notificationID, String title, String message, String icon, Map<String, String> options, NcCallback callback, MetaData metaData) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // in case of android OS version 12(Android 12) or greater, check permission
            if (!alarmManager.canScheduleExactAlarms() && null != callback) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.RESOURCE_DENY, "permission error"));
                return;
            }
        }
        // build local notification data
        Bundle data = getPayloadFromOptions(options);
        data.putString(KEY_NOTIFICATION_ID, String.valueOf(notificationID));
        data.putString(KEY_TITLE, title);
        data.putString(KEY_MESSAGE, message);
        data.putString(KEY_ICON, icon);

        Intent intent = new Intent(context, NcAlarmReceiver.class);
        intent.putExtra("data", data);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, notificationID, intent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_CANCEL_CURRENT);
        // repeat_interval is ignored here; only repeat and repeat_unit decide repetition.
        String repeatUnit = data.getString(KEY_REPEAT_UNIT);
        long repeatTime = 0;
        // startTime starts as "now" in the caller's time zone, and the switch below moves it to
        // the next occurrence matching the requested fields.
        Calendar startTime = Calendar.getInstance(calendar.getTimeZone());

        if (TextUtils.equals(data.getString(KEY_REPEAT), "true") && null != repeatUnit) {
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);

            // Seconds and milliseconds are zeroed on the caller's Calendar itself, so the caller
            // sees the change, and an unknown unit still schedules at the whole minute.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            switch (repeatUnit) {
                case "hour":
                    repeatTime = HOUR;
                    // Hourly: keep the current hour and take the calendar's minute, moving one
                    // hour ahead if that is already past; for example, at 10:40 with minute 15,
                    // 10:15 is past, so the first alarm is 11:15.
                    startTime.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    if (startTime.getTimeInMillis() < Calendar.getInstance(calendar.getTimeZone()).getTimeInMillis()) {
                        startTime.add(Calendar.HOUR_OF_DAY, 1);
                    }
                    break;
                case "day":
                    repeatTime = DAY;
                    // Daily: today at the calendar's hour and minute, or tomorrow if that time has
                    // passed.
                    startTime.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    startTime.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    if (startTime.getTimeInMillis() < Calendar.getInstance(calendar.getTimeZone()).getTimeInMillis()) {
                        startTime.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    break;
                case "week":
                    repeatTime = WEEK;
                    // Weekly: this week's matching weekday and time, or the same slot one week
                    // later if it has passed.
                    startTime.set(Calendar.DAY_OF_WEEK, calendar.get(Calendar.DAY_OF_WEEK));
                    startTime.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    startTime.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    if (startTime.getTimeInMillis() < Calendar.getInstance(calendar.getTimeZone()).getTimeInMillis()) {
                        startTime.add(Calendar.WEEK_OF_YEAR, 1);
                    }
                    break;
                default:
                    // An unrecognised unit leaves repeatTime at 0, so the request becomes a single
                    // alarm at the calendar time.
                    LogUtils.w(TAG, "Optional value repeat_unit should be \"none\", \"hour\", \"day\" or \"week\" [repeat_unit=%s]", repeatUnit);
                    break;
            }
        }

        try {
            if (repeatTime > 0) {
                // repeatTime is a long, so 1000 * DAY yields 86,400,000 ms without overflow.
                setRepeatingAlarm(context, startTime.getTimeInMillis(), (1000 * repeatTime), alarmPendingIntent);
            } else {
                // For a non-repeating request the calendar is used as given, seconds included,
                // since the zeroing above only runs for repeats.
                setAlarm(context, calendar.getTimeInMillis(), alarmPendingIntent);
            }
        } catch (Exception e) {
            if (null != callback) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.UNKNOWN, "Exceeding the number of alarms that can be registered."));
            }
            return;
        }

        if (null != callback) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * Cancels by identity, not by payload: PendingIntent matching ignores extras, so an intent
     * with the same receiver and request code matches the one registered. AlarmManager.cancel
     * removes alarms whose intent filter-equals this one, and the PendingIntent itself is then
     * cancelled; success is reported whether or not anything was registered.
     */
    void unregisterLocalNotification(Context context, int notificationID, NcCallback callback, MetaData metaData) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NcAlarmReceiver.class);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, notificationID, intent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(alarmIntent);
        alarmIntent.cancel();

        if (null != callback) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    private void setAlarm(final Context context, final long time, final PendingIntent intent) throws Exception {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time arrives.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, intent);
    }

    private void setRepeatingAlarm(final Context context, final long time, final long interval, final PendingIntent intent) throws Exception {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Since Android 4.4, setRepeating alarms are inexact, so repeats may drift from the exact
        // interval.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, interval, intent);
    }

    /**
     * Copies only ten option keys into the payload; any key missing from the map is stored as
     * null, and a null map yields an empty Bundle.
     */
    private Bundle getPayloadFromOptions(Map<String, String> options) {
        Bundle data = new Bundle();

        if (null == options) {
            return data;
        }
        data.putString(KEY_REPEAT, options.get(KEY_REPEAT));
        data.putString(KEY_REPEAT_INTERVAL, options.get(KEY_REPEAT_INTERVAL));
        data.putString(KEY_REPEAT_UNIT, options.get(KEY_REPEAT_UNIT));
        data.putString(KEY_LARGE_ICON, options.get(KEY_LARGE_ICON));
        data.putString(KEY_TICKER, options.get(KEY_TICKER));
        data.putString(KEY_COLOR, options.get(KEY_COLOR));
        data.putString(KEY_FOREGROUND, options.get(KEY_FOREGROUND));
        data.putString(KEY_BIG_TEXT, options.get(KEY_BIG_TEXT));
        data.putString(KEY_PUSH_ID, options.get(KEY_PUSH_ID));
        data.putString(KEY_EXTRA_DATA, options.get(KEY_EXTRA_DATA));

        return data;
    }

    /**
     * Converts the flat string map into NotificationData, including the tap PendingIntent; returns
     * null only for a null map.
     */
    NotificationData generateNotificationData(Context context, String action, HashMap<String, String> notificationData) {
        if (null == notificationData)
            return null;

        NotificationData notiInfo = new NotificationData();
        try {
            notiInfo.id = Integer.parseInt(notificationData.get(NotificationManager.KEY_NOTIFICATION_ID));
        } catch (Exception e) {
            // A missing or non-numeric notification_id falls back to 0.
            notiInfo.id = 0;
        }

        // On Android 6 and below, messages are shown in one inbox-style notification, and FCM
        // pushes share FCM_NOTIFICATION_ID.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            notiInfo.isInboxGrouped = true;
            if (TextUtils.equals(action, NotificationManager.ACTION_FCM_RECEIVE))
                notiInfo.id = NotificationManager.FCM_NOTIFICATION_ID;
        }

        notiInfo.title = notificationData.get(NotificationManager.KEY_TITLE);
        notiInfo.message = notificationData.get(NotificationManager.KEY_MESSAGE);

        notiInfo.iconResName = notificationData.get(NotificationManager.KEY_ICON);
        notiInfo.largeIconResName = notificationData.get(NotificationManager.KEY_LARGE_ICON);
        notiInfo.ticker = notificationData.get(NotificationManager.KEY_TICKER);

        final String FOREGROUND_TRUE = "true";
        // foreground and big_text are true only for the exact string "true"; any other value, or
        // absence, gives false.
        notiInfo.foreground = TextUtils.equals(notificationData.get(NotificationManager.KEY_FOREGROUND), FOREGROUND_TRUE);
        notiInfo.bigText = TextUtils.equals(notificationData.get(NotificationManager.KEY_BIG_TEXT), FOREGROUND_TRUE);
        notiInfo.imageUrl = notificationData.get(NotificationManager.KEY_IMAGE_URL);
        notiInfo.clickAction = notificationData.get(NotificationManager.KEY_CLICK_ACTION);

        String actionButtonText = PushManager.get().getButtonText(notificationData.get(NotificationManager.KEY_BUTTON_ACTION_NAME));
        notiInfo.actionButtonText = actionButtonText;
        // The button shows only when the looked-up text is non-empty.
        if (actionButtonText != null && !TextUtils.isEmpty(actionButtonText)){
            notiInfo.actionButtonVisible = true;
        }else{
            notiInfo.actionButtonVisible = false;
        }
        notiInfo.actionButtonKey = notificationData.get(NotificationManager.KEY_BUTTON_ACTION_KEY);

        try {
            // A missing or unparseable color throws and is swallowed, leaving color at 0.
            notiInfo.color = Color.parseColor(notificationData.get(NotificationManager.KEY_COLOR));
        } catch (Exception e) {}

        notiInfo.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // From Android 12 the tap opens an activity directly. Earlier versions route the tap
        // through NcMopIntentService with the action and the whole map as an extra, using the
        // notification ID as request code.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            notiInfo.pendingIntent = getPendingIntentActivity(context, notiInfo.id, action, notificationData);
        } else {
            Intent pendingIntent = new Intent(context, NcMopIntentService.class);
            pendingIntent.setAction(action);
            pendingIntent.putExtra("bundle_extra_data", notificationData);
            notiInfo.pendingIntent = PendingIntent.getService(context, notiInfo.id, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return notiInfo;
    }

    /**
     * Flattens every Bundle value to its toString form, keeping null values as null, then
     * delegates to the map overload.
     */
    boolean showNotification(Context context,  int pushType, Bundle bundle) {
        HashMap<String, String> pushData = new HashMap<>();

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                String dataStr = value == null ? null : value.toString();
                pushData.put(key, dataStr);
            }
        }

        return showNotification(context, pushType, pushData);
    }

    /**
     * pushType 1 means FCM and 2 means local; any other value leaves action null, which the
     * Android 12 path labels as FCM. Returns true only when a notification is posted or its image
     * download has started.
     */
    boolean showNotification(Context context, int pushType, HashMap<String, String> notificationData) {
        String action = null;
        // 1: FCM push, 2: local notification
        switch(pushType) {
            case 1:
                action = NotificationManager.ACTION_FCM_RECEIVE;
                break;
            case 2:
                action = NotificationManager.ACTION_LOCAL_NOTIFICATION;
                break;
        }

        NotificationData notiInfo = generateNotificationData(context, action, notificationData);
        if (null == notiInfo) {
            LogUtils.w(TAG, "Alarm received but data is null[notificationData == null]");
            return false;
        }

        // Unless foreground is "true", nothing is shown while Utils.isAppIsInBackground reports
        // false.
        if (!notiInfo.foreground && !Utils.isAppIsInBackground(context)) {
            return false;
        }

        // Icon, title and message are all required; any empty one aborts with false.
        if (TextUtils.isEmpty(notiInfo.iconResName) || TextUtils.isEmpty(notiInfo.title) || TextUtils.isEmpty(notiInfo.message)) {
            LogUtils.e(TAG, "Icon resource name, title or message cannot be null or empty. Please check your parameters.");
            return false;
        }

        int iconResId = ResourceUtils.getDrawableResId(context, notiInfo.iconResName);
        // A name that resolves to no drawable falls back to the library's default notification
        // drawable.
        if (iconResId == 0) {
            LogUtils.e(TAG, "Resource of notification icon can not found. Please check file and name. Set as default image.");
            iconResId = ResourceUtils.getDrawableResId(context, "ncmop_notification_default");
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL_ID);
        builder.setShowWhen(true);
        builder.setSmallIcon(iconResId);
        // The large icon is looked up as a drawable first, then as a mipmap; if neither resolves,
        // no large icon is set.
        if (!TextUtils.isEmpty(notiInfo.largeIconResName)) {
            int largeIconResId = ResourceUtils.getDrawableResId(context, notiInfo.largeIconResName);
            if (largeIconResId == 0) {
                largeIconResId = ResourceUtils.getMipmapResId(context, notiInfo.largeIconResName);
            }

            if (largeIconResId != 0) {
                Bitmap bmpLargeIcon = ResourceUtils.getBitmapFromResource(context, largeIconResId);
                builder.setLargeIcon(bmpLargeIcon);
            }
        }

        builder.setTicker(notiInfo.ticker);
        builder.setContentTitle(notiInfo.title);

        if (!TextUtils.isEmpty(notiInfo.message)) {
            // The message is parsed as HTML, so markup in the payload shows as styled text.
            Spanned contentSpanText = Html.fromHtml(notiInfo.message);
            builder.setContentText(contentSpanText);

            // Inbox mode clears this app's notifications and appends the message to the stored FCM
            // list. With more than one stored message it shows all of them as lines; for example,
            // the third push shows three lines and number 3. With one message it shows big text
            // when requested.
            if (notiInfo.isInboxGrouped) {
                getManager(context).cancelAll();
                NcPreference.putFcmMessage(notiInfo.message);
                ArrayList<String> fcmMessages = NcPreference.getFcmMessages();
                if (fcmMessages.size() > 1) {
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    inboxStyle.setBigContentTitle(notiInfo.title);
                    for (String value : fcmMessages) {
                        inboxStyle.addLine(Html.fromHtml(value));
                    }
                    builder.setNumber(fcmMessages.size());
                    builder.setStyle(inboxStyle);
                } else if (notiInfo.bigText) {
                    builder.setStyle(getBigTextStyle(notiInfo.title, contentSpanText));
                }
            } else {
                // Grouped mode posts a summary under FCM_NOTIFICATION_ID and joins this
                // notification to a group named after the package, badge-numbered with the stored
                // message count.
                android.app.NotificationManager mNotificationManager = getManager(context);

                NotificationCompat.Builder notificationSummaryBuilder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL_ID);
                notificationSummaryBuilder.setGroupSummary(true);
                notificationSummaryBuilder.setGroup(context.getPackageName());
                notificationSummaryBuilder.setSmallIcon(iconResId);

                mNotificationManager.notify(FCM_NOTIFICATION_ID, notificationSummaryBuilder.build());

                builder.setGroup(context.getPackageName());
                if (notiInfo.bigText) {
                    builder.setStyle(getBigTextStyle(notiInfo.title, contentSpanText));
                }

                NcPreference.putFcmMessage(notiInfo.message);
                int count = NcPreference.getFcmMessages().size();
                builder.setNumber(count);

                builder.setGroupSummary(false);
            }
        }

        builder.setSound(notiInfo.sound);
        // An unparsed color stays 0.
        builder.setColor(notiInfo.color);
        builder.setContentIntent(notiInfo.pendingIntent);
        builder.setAutoCancel(true);

        if(notiInfo.actionButtonVisible){
            // The button's broadcast uses the notification ID as request code, so each
            // notification gets its own button intent.
            builder.addAction(R.drawable.icon_check,notiInfo.actionButtonText,getButtonActionPendingIntent(context,notiInfo.id,notiInfo.actionButtonKey));
        }

        // Without an image the notification is cancelled and reposted under its ID, replacing any
        // earlier one. With an image, posting is deferred to the AsyncTask, and the method returns
        // true before the download finishes.
        if (TextUtils.isEmpty(notiInfo.imageUrl)) {
            android.app.NotificationManager mNotificationManager = getManager(context);
            mNotificationManager.cancel(notiInfo.id);
            mNotificationManager.notify(notiInfo.id, builder.build());
        } else {
            new GeneratePictureStyleNotification(context, notiInfo, builder).execute(notiInfo.imageUrl);
        }
        return true;
    }

    /**
     * Builds the button broadcast from the static mContext rather than the passed context.
     * FLAG_CANCEL_CURRENT means the latest key for an ID replaces any earlier one.
     */
    private PendingIntent getButtonActionPendingIntent(Context context,int notificationID,String actionButtonKey){
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("com.sybenex.android.mop.PUSH_BUTTON_ACTION");
        intent.putExtra("NCMOP_NOTIFICATION_ID", notificationID);
        intent.putExtra("NCMOP_BUTTON_ACTION_KEY",actionButtonKey);
        return PendingIntent.getBroadcast(mContext,notificationID,intent,Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private NotificationCompat.BigTextStyle getBigTextStyle(String title, Spanned message) {
        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);
        return bigTextStyle;
    }

    private android.app.NotificationManager getManager(final Context context) {
        return (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Downloads the image off the main thread in doInBackground, then builds and posts the
     * notification in onPostExecute on the main thread.
     */
    private class GeneratePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        private Context context;
        private NotificationCompat.Builder builder;
        private NotificationData notificationData;

        GeneratePictureStyleNotification(Context context, NotificationData notificationData, NotificationCompat.Builder builder) {
            super();
            this.context = context;
            this.builder = builder;
            this.notificationData = notificationData;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            InputStream in = null;
            Bitmap myBitmap = null;
            HttpURLConnection conn= null;
            try {
                // With no URL argument, there is nothing to download and a null bitmap is
                // returned.
                if(params == null || params.length < 1) return null;

                conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setDoInput(true);
                conn.connect();
                in = conn.getInputStream();
                myBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // A failed connection or decode is only logged; the null bitmap still leads to a
                // notification without a picture.
                LogUtils.e(TAG, "GeneratePictureStyleNotification doInBackground Exception : ", e);
            } finally {
                try{
                    if(in!=null) in.close();
                    if(conn!=null) conn.disconnect();
                }catch(Exception ignore){
                    LogUtils.e(TAG, "GeneratePictureStyleNotification doInBackground Exception : ", ignore);
                }
            }
            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            super.onPostExecute(image);

            // App state is checked again because it may change during the download.
            if (!notificationData.foreground && !Utils.isAppIsInBackground(context)) {
                return;
            }

            // The big-picture style replaces any inbox or big-text style set earlier; without an
            // image the earlier style is kept.
            if (image != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(image);
                bigPictureStyle.setBigContentTitle(notificationData.title);
                bigPictureStyle.setSummaryText(Html.fromHtml(notificationData.message));
                builder.setStyle(bigPictureStyle);
            }

            android.app.NotificationManager mNotificationManager = getManager(context);
            mNotificationManager.cancel(notificationData.id);
            mNotificationManager.notify(notificationData.id, builder.build());
        }
    }

    /**
     * Holds the parsed notification fields; fields not set by generateNotificationData keep Java
     * defaults, such as 0 for id and color.
     */
    private static class NotificationData implements Serializable {
        public int id;
        public String title;
        public String message;
        public String iconResName;
        public String largeIconResName;
        public String ticker;
        public boolean foreground = false;
        public boolean bigText = false;
        public boolean isInboxGrouped = false;
        public String imageUrl;
        public String clickAction;
        public String actionButtonText;
        public String actionButtonKey;
        public int color;
        public Uri sound;
        public PendingIntent pendingIntent;
        public Boolean actionButtonVisible = false;
    }

    // [start] ################# Android 12 대응 ##################

    private PendingIntent getPendingIntentActivity(Context context, int notificationID, String action, HashMap<String, String> notificationData) {
        // Built with the notification, not when it is opened: the tap opens the activity directly,
        // so the opening work (clearing the stored FCM messages, the push log) is left to the
        // game's report of it, NcPush.sendPushMessage. Below Android 12 NcMopIntentService does it.
        String pushType = TextUtils.equals(action, ACTION_LOCAL_NOTIFICATION) ? TYPE_LOCAL : TYPE_FCM;
        // Writes the type into the caller's map, so the same map later carries it as well.
        notificationData.put(KEY_TYPE, pushType);

        Intent intent = null;
        String landingURL = notificationData.get(KEY_LANDING_URL);

        // Picks the target in order: landing_url opens a VIEW intent, then a click_action class
        // name, then the app's launcher activity.
        if (!TextUtils.isEmpty(landingURL)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingURL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            String clickAction = notificationData.get(KEY_CLICK_ACTION);
            intent = !TextUtils.isEmpty(clickAction) ? startActivityWithExtraData(context, clickAction) : getLauncherActivity(context);
        }
        // Only push_id, notification_id, type and extra_data reach the activity, and each only
        // when non-empty.
        sendActivityDataset(intent, notificationData, KEY_PUSH_ID);
        sendActivityDataset(intent, notificationData, KEY_NOTIFICATION_ID);
        sendActivityDataset(intent, notificationData, KEY_TYPE);
        sendActivityDataset(intent, notificationData, KEY_EXTRA_DATA);

        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward and
        // delivers the intent to it instead of stacking a new copy. FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing PendingIntent with the same request code.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent getLauncherActivity(Context context) {
        String packageName = context.getPackageName();
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * clickAction must be a fully qualified activity class name; if the class cannot be found, the
     * launcher intent is returned instead.
     */
    private Intent startActivityWithExtraData(Context context, String clickAction) {
        if (null == context) {
            return null;
        }

        Intent intent = null;
        try {
            Class<?> cls = Class.forName(clickAction);
            intent = new Intent(context, cls);
        } catch (ClassNotFoundException e) {

            e.printStackTrace();
            // Can not activity in landing URL OR custom action
            intent = getLauncherActivity(context);
        }

        return intent;
    }

    /**
     * Empty or missing values are skipped, so the activity sees no key rather than an empty one.
     */
    private void sendActivityDataset(Intent intent, HashMap<String, String> notificationData, String key) {

        if (!TextUtils.isEmpty(notificationData.get(key))) {
            intent.putExtra(key, notificationData.get(key));
        }
    }
    // [end] ################# Android 12 대응 ##################
}
