/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services are
 * missing on the device (declared by AdvertisingIdClient; its stand-in plays a device with them).
 */
package com.google.android.gms.common;

/**
 * Lacks the real errorCode field and constructor.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException() {
        super("Google Play services are not available on this device");
    }
}
