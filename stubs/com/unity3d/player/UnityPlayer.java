/*
 * Stand-in for the Unity host's UnityPlayer: the activity the game runs in, and the channel that
 * carries the SDK's replies to a Unity object. Each message is kept in MESSAGES, in the order sent,
 * and printed to System.out.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, as {object, method, message}. */
    public static final List<String[]> MESSAGES = Collections.synchronizedList(new ArrayList<String[]>());

    /**
     * Delivers to no GameObject; the real native method calls the named object's method.
     */
    public static void UnitySendMessage(String obj, String method, String msg) {
        MESSAGES.add(new String[]{obj, method, msg});
        System.out.println("UnitySendMessage " + obj + "." + method + " " + msg);
    }
}
