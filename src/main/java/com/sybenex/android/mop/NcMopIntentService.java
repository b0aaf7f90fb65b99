/*
 * Handles one tap per start: it reads the push data map from the intent, lets handleTap update it
 * and open an activity, then stops itself for that startId. START_NOT_STICKY keeps a killed
 * service from being restarted without an intent.
 */
package com.sybenex.android.mop;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * Target of a notification tap below Android 12 (NotificationManager.generateNotificationData).
 * It does the tap-time work that Android 12+ does through the activity PendingIntent: clears the
 * stored FCM messages, logs the opening of a map push, and opens the landing URL, the
 * click_action activity or the launcher with the push extras.
 */
public class NcMopIntentService extends Service {
    private static final String TAG = NcMopIntentService.class.getSimpleName();

    /**
     * Only these keys are copied from the push data onto the launched activity's intent, and only
     * when non-empty.
     */
    private static final String[] ACTIVITY_EXTRA_KEYS = {
            NotificationManager.KEY_PUSH_ID,
            NotificationManager.KEY_NOTIFICATION_ID,
            NotificationManager.KEY_TYPE,
            NotificationManager.KEY_EXTRA_DATA
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Serializable extra = intent.getSerializableExtra("bundle_extra_data");
            // A missing extra or one that is not a Map skips the tap handling, but the service
            // still stops.
            if (extra instanceof Map) {
                handleTap(intent.getAction(), (Map<String, String>) extra);
            }
        }
        // stopSelf(startId) stops the service only if no newer start has arrived since.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void handleTap(String action, Map<String, String> data) {
        // Sets the application context before the preference and MapManager calls that follow.
        NcPlatformSdk.setApplicationContextInternal(this);

        // Any action other than the local one, including null, is treated as an FCM tap.
        boolean isFcm = !TextUtils.equals(action, NotificationManager.ACTION_LOCAL_NOTIFICATION);
        if (isFcm) {
            NcPreference.removeFcmMessages();
        }
        // Overwrites the type in the map, so the KEY_TYPE extra copied below always reflects the
        // action.
        data.put(NotificationManager.KEY_TYPE, isFcm ? NotificationManager.TYPE_FCM : NotificationManager.TYPE_LOCAL);

        String pushId = data.get(NotificationManager.KEY_PUSH_ID);
        // A push log is queued only for FCM taps with ref "map" and a non-empty push id, with
        // isSendable false in its MetaData.
        if (isFcm && TextUtils.equals(data.get(NotificationManager.KEY_REF), "map") && !TextUtils.isEmpty(pushId)) {
            NcJSONObject jsonObject = new NcJSONObject();
            jsonObject.put("isSendable", false);
            MapManager.get().queuePushLog(pushId, null, MetaData.fromJson(jsonObject));
        }

        Intent target = null;
        String landingUrl = data.get(NotificationManager.KEY_LANDING_URL);
        String clickAction = data.get(NotificationManager.KEY_CLICK_ACTION);
        // A landing URL takes priority; click_action is tried only without one, and an unknown
        // class name falls through to the launcher intent.
        if (!TextUtils.isEmpty(landingUrl)) {
            target = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
        } else if (!TextUtils.isEmpty(clickAction)) {
            try {
                target = new Intent(this, Class.forName(clickAction));
            } catch (ClassNotFoundException e) {
                LogUtils.w(TAG, "click_action class not found : %s", clickAction);
            }
        }
        if (target == null) {
            target = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // When the package has no launcher activity, nothing is opened.
        if (target == null) {
            return;
        }

        for (String key : ACTIVITY_EXTRA_KEYS) {
            if (!TextUtils.isEmpty(data.get(key))) {
                target.putExtra(key, data.get(key));
            }
        }
        // NEW_TASK is needed to start an activity from a Service; CLEAR_TOP with SINGLE_TOP reuses
        // a running instance of the target, which receives the extras through onNewIntent.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(target);
    }
}
