/*
 * Stand-in for the Play Games services library's entry class, which can't be had here. The SDK only
 * looks for the class (BaseManager.checkSdkInitialize("google_play_game")) to know a host bundles
 * Play Games; the sign-in itself is the Google sign-in module's (stubs SignInModules).
 */
package com.google.android.gms.games;

/**
 * Empty; real Games offers client getters.
 */
public final class Games {
    private Games() {
    }
}
