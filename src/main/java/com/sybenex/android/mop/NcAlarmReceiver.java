/*
 * Handles an alarm broadcast off the main thread: it sets the SDK's application context, logs the
 * bundle under the "data" extra when logging is on, and records an API event. It then shows a
 * notification built from that bundle, on Android 12 and later only if exact alarms are allowed.
 * At the end it sets RESULT_OK for ordered broadcasts and finishes the pending result.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.sybenex.android.mop.utils.LogUtils;

public class NcAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = NcAlarmReceiver.class.getSimpleName();
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // goAsync keeps the broadcast open after onReceive returns, until pendingResult.finish()
        // is called at the end of the background task.
        final PendingResult pendingResult = goAsync();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                LogUtils.d(TAG, "Alarm onReceive");
                // Set first, so that the environment, notification and log calls below have a
                // context even when the process started just for this alarm.
                NcPlatformSdk.setApplicationContextInternal(context);

                Bundle bundle = intent.getBundleExtra("data");
                if (bundle != null && NcEnvironment.get().getCurrentEnableLog()) {
                    StringBuilder sb = new StringBuilder();
                    for (String key : bundle.keySet()) {
                        sb.append(String.format("%s=%s, ", key, String.valueOf(bundle.get(key))));
                    }
                    LogUtils.d(TAG, String.format("received data [%s]", sb.toString()));
                }
                MetaData meta = MetaData.get().setApiInfo(TAG, "onReceive", NcDomain.Undefined);
                if (ApiLogManager.get().isActive(meta) && intent != null) {
                    ApiLogManager.get().event(meta, true, new String[]{"data"}, bundle);
                }

                if (bundle != null) {
                    // canScheduleExactAlarms exists only from Android 12 (S); older versions show
                    // the notification without the check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                        if (alarmManager.canScheduleExactAlarms()) {
                            NotificationManager.get(context).showNotification(context, 2, bundle);
                        }

                    } else {
                        NotificationManager.get(context).showNotification(context, 2, bundle);
                    }
                }

                // A result code can only be set on an ordered broadcast, so it is skipped for
                // normal ones.
                if (isOrderedBroadcast()) {
                    pendingResult.setResultCode(Activity.RESULT_OK);
                }
                pendingResult.finish();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
