/*
 * Stand-in for Google Play services' AdvertisingIdClient (the device's ad service, not rebuilt). It
 * plays a device with Play services: the advertising id is a random UUID made on the first ask and
 * kept while the process lives (a user's reset is not modelled).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static String deviceId;

    /**
     * Never throws, even on the main thread, where Play services' call throws
     * IllegalStateException; Info lacks isLimitAdTrackingEnabled.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return new Info(deviceId);
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
