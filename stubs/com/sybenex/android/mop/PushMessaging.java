/*
 * Stand-in for the push messaging service (a cloud messaging library the host app bundles, and the
 * service behind it; outside the project, not rebuilt). getToken hands out this device's push token
 * for a sender id (the manifest's com.sybenex.android.mop.FcmSenderId, which
 * ResourceUtils.getFcmSenderId reads); without a sender id the service gives none. deliver hands a
 * remote message's data payload to the SDK as the library's messaging service does:
 * NotificationManager.showNotification(context, 1, data), hence the SDK's package (NotificationManager
 * is package-private). Each delivery is printed ("= push message {...}").
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PushMessaging {
    /** This app installation's id at the service: one token per sender. */
    private static final String INSTALLATION = UUID.randomUUID().toString();

    private PushMessaging() {
    }

    /** The device's token for that sender, or null without a sender id. */
    public static String getToken(String senderId) {
        return TextUtils.isEmpty(senderId) ? null : senderId + ":" + INSTALLATION;
    }

    /** A remote message's data arrives; answers whether a notification was posted. */
    public static boolean deliver(Context context, Map<String, String> data) {
        System.out.println("= push message " + data);
        return NotificationManager.get(context.getApplicationContext()).showNotification(context, 1, new HashMap<>(data));
    }
}
