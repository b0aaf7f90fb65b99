/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services are
 * missing on the device (thrown by the AdvertisingIdClient stand-in).
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException() {
        super("Google Play services are not available on this device");
    }
}
