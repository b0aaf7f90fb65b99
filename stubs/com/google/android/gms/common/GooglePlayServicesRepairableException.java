/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services are
 * present but need a user action (update, enable) first. The SDK only catches it; the
 * AdvertisingIdClient stand-in never throws it.
 */
package com.google.android.gms.common;

/**
 * Lacks the real one's getIntent.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
