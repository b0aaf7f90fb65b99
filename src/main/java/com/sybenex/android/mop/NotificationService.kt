/*
 * Started by NotificationReceiver with a button action key. It ignores absent or empty keys.
 * Otherwise it sets up the SDK's context and app settings, then asks PushManager to post the key
 * to the stored button action URL. The service stops itself when that call's completion lambda
 * runs.
 */
package com.sybenex.android.mop

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Push 버튼 액션 결과 전송 서비스 클래스 입니다.
 */
class NotificationService : Service() {

    private val TAG = NotificationService::class.java.simpleName

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            val actionKey = it.getStringExtra(NotificationReceiver.BUTTON_ACTION_KEY)

            if (actionKey.isNullOrEmpty()) {
                return@let
            }

            sendPushActionKey(this, actionKey)
        }

        // If the service is killed, the system does not recreate it with a null intent.
        return START_NOT_STICKY
    }

    /**
     * 액션키를 서버에 전송하기 위해 동작합니다.
     * @param actionKey 액션키
     */
    private fun sendPushActionKey(context: Context, actionKey: String) {
        NcPlatformSdk.setApplicationContextInternal(context)
        // An unset URL becomes an empty string rather than null.
        val url = NcPreference.getPushButtonActionUrl() ?: ""
        if (NcPlatformSdk.getAppIdInternal().isNullOrEmpty()) {
            NcPlatformSdk.setAppIdInternal("")
        }
        if (NcPlatformSdk.getAppSignatureInternal().isNullOrEmpty()) {
            NcPlatformSdk.setAppSignatureInternal("")
        }

        // 버튼 액션 apiName이 존재하지 않음.
        val metaData = MetaData.get()
            .setApiInfo(TAG, "api name", NcDomain.Undefined)

        PushManager.get().sendPushActionKey(url, actionKey, { stopSelf() }, metaData)
    }
}
