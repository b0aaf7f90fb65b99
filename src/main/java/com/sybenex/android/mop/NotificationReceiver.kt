/*
 * Handles the push-notification button broadcast. For the button action, it dismisses the tapped
 * notification and forwards the button's action key to NotificationService, which sends it on.
 * Other actions and null input are ignored.
 */
package com.sybenex.android.mop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * 노티피케이션 이벤트 리시버 클래스 입니다.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (null == context || null == intent)
            return

        val action = intent.action
        if (null == action) {
            return
        }

        if (PUSH_BUTTON_ACTION.equals(action)) {
            // A missing id yields -1, and that value is still passed to cancel.
            val notificationId = intent.getIntExtra(NOTIFICATION_ID, -1)
            val nm = NotificationManagerCompat.from(context)
            nm.cancel(notificationId)

            val serviceIntent = Intent(context, NotificationService::class.java)
            val actionKey = intent.getStringExtra(BUTTON_ACTION_KEY)
            serviceIntent.putExtra(BUTTON_ACTION_KEY, actionKey)

            // The key is copied unchanged, even when null; the service drops null or empty keys.
            context.startService(serviceIntent)
        }
    }

    companion object {
        const val PUSH_BUTTON_ACTION = "com.sybenex.android.mop.PUSH_BUTTON_ACTION"
        const val NOTIFICATION_ID = "NCMOP_NOTIFICATION_ID"
        const val BUTTON_ACTION_KEY = "NCMOP_BUTTON_ACTION_KEY"
    }
}
