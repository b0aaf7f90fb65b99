/*
 * Plays the Unity host for the tests. It starts a PlatformApiServer, registers a random app id
 * with a new RSA key pair, installs a set-up activity as UnityPlayer.currentActivity and points
 * the SDK's environment at the server. Tests then invoke bridge methods statically with object
 * "o", method "m", a callback id and a Params JSON string, and find the answer among
 * UnityPlayer.MESSAGES by its _callbackId. Calls go in the order start, initialize, then login if
 * a session is needed.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Looper;

import com.sybenex.android.mop.unity.NcPlatformSdkUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.UUID;

import apiserver.PlatformApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Does the Unity host's part for the tests: the server stand-in, an activity, environment and initialize. */
class SdkTestSupport {
    final PlatformApiServer server = new PlatformApiServer();
    /**
     * A new random id per instance, so each test registers its own app with its own server.
     */
    final String appId = UUID.randomUUID().toString();
    String api;
    String signature;

    SdkTestSupport start() throws Exception {
        api = server.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        server.registerApp(appId, keys.getPublic());
        // The private key's encoded bytes, in Base64, become the appSignature given to initialize;
        // the server holds only the matching public key.
        signature = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing here keeps replies from earlier tests from matching reused callback ids such as
        // "1".
        UnityPlayer.MESSAGES.clear();
        NcPlatformSdkUnity.setEnvironment(params("environment", new JSONObject().put("api_url", api)));
        return this;
    }

    SdkTestSupport initialize() throws Exception {
        NcPlatformSdkUnity.initialize(params("targetAppId", appId, "appSignature", signature, "appVersion", "1.0.0"));
        return this;
    }

    /** Stores a session issued by the stand-in, as a login would. */
    String login() {
        JSONObject session = server.issueSession("user-1", "account-1");
        // Writes the issued session and secret straight into NcPreference, skipping any login
        // request.
        NcPreference.putSession(session.optString("session"));
        NcPreference.putSessionSecret(session.optString("session_secret"));
        return session.optString("session");
    }

    private int calls;

    /** Bridge.method(object, callback, callbackId, {"Params":{k1:v1,...}}) -> its reply. */
    JSONObject call(Class<?> bridge, String method, Object... keyValues) throws Exception {
        // The counter makes ids "call-1", "call-2" and so on unique per instance, so they never
        // clash with the short ids tests pass directly.
        String id = "call-" + ++calls;
        // getMethod needs the exact four-String signature, and invoke gets null as receiver
        // because the bridge methods are static.
        bridge.getMethod(method, String.class, String.class, String.class, String.class).invoke(null, "o", "m", id, params(keyValues));
        return reply(id);
    }

    void stop() {
        server.stop();
    }

    /** {"Params":{k1:v1,...}} */
    static String params(Object... keyValues) throws Exception {
        JSONObject p = new JSONObject();
        // Keys and values alternate: an odd count throws ArrayIndexOutOfBoundsException, a
        // non-String key throws ClassCastException, and a null value leaves its key out.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject().put("Params", p).toString();
    }

    /** Idles the main looper until Unity got a message for callbackId (bounded wait). */
    static JSONObject reply(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs main-thread posts that deliver replies, and the sleep between rounds
            // gives background threads time; the scan holds the MESSAGES lock while it iterates.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.MESSAGES) {
                for (String[] m : UnityPlayer.MESSAGES) {
                    JSONObject json = new JSONObject(m[2]);
                    if (callbackId.equals(json.optString("_callbackId"))) {
                        return json;
                    }
                }
            }
            Thread.sleep(10);
        }
        // fail throws after 10 seconds without a match, so the return is never reached.
        fail("no reply for callback " + callbackId);
        return null;
    }
}
