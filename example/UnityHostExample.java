/*
 * The start: does the Unity host's part and no more. It starts the platform API server stand-in,
 * makes a plain Activity the UnityPlayer.currentActivity, and runs a script of bridge calls:
 * each line "Bridge.method {json}" calls com.sybenex.android.mop.unity.<Bridge>.<method> with
 * (json), (object, callback, json) or (object, callback, callbackId, json) by arity; ${API} is the
 * stand-in's base URL, ${APP_ID} and ${SIGNATURE} the app id and the base64 PKCS#8 RSA private key
 * made here (the stand-in knows the public key). Lines starting with # are comments. Each return
 * value and each UnitySendMessage is printed as it arrives.
 * Run: see README (mvn test -Dtest=UnityHostExample -Dscript=<file>).
 */
import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.UUID;

import apiserver.PlatformApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static final long REPLY_WAIT_MS = 5000;

    @Test
    public void run() throws Exception {
        PlatformApiServer server = new PlatformApiServer();
        String api = server.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String appId = UUID.randomUUID().toString();
        server.registerApp(appId, keys.getPublic());
        String signature = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        String script = System.getProperty("script", "example/default.script");
        int lineNumber = 0;
        try {
            for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int space = line.indexOf(' ');
                String call = space < 0 ? line : line.substring(0, space);
                String json = space < 0 ? "" : line.substring(space + 1).trim()
                        .replace("${API}", api).replace("${APP_ID}", appId).replace("${SIGNATURE}", signature);
                System.out.println("> " + line);
                run(call, json, String.valueOf(lineNumber));
            }
        } finally {
            server.stop();
        }
    }

    private static void run(String call, String json, String callbackId) throws Exception {
        int dot = call.lastIndexOf('.');
        Class<?> bridge = Class.forName("com.sybenex.android.mop.unity." + call.substring(0, dot));
        String name = call.substring(dot + 1);
        Method method = null;
        for (Method m : bridge.getMethods()) {
            if (m.getName().equals(name) && (method == null || m.getParameterCount() > method.getParameterCount())) {
                method = m;
            }
        }
        if (method == null) {
            System.out.println("< no such bridge method: " + call);
            return;
        }
        Object[] args;
        switch (method.getParameterCount()) {
            case 0: args = new Object[0]; break;
            case 1: args = new Object[]{json}; break;
            case 3: args = new Object[]{"UnityHost", "On" + name, json}; break;
            default: args = new Object[]{"UnityHost", "On" + name, callbackId, json}; break;
        }
        int before = UnityPlayer.MESSAGES.size();
        Object result = method.invoke(null, args);
        if (method.getReturnType() != void.class) {
            System.out.println("< " + result);
        }
        settle(before, method.getParameterCount() == 4);
    }

    /** Idles the main looper until replies stop arriving (bounded wait). */
    private static void settle(int before, boolean expectReply) throws InterruptedException {
        long deadline = System.currentTimeMillis() + REPLY_WAIT_MS;
        long quietSince = System.currentTimeMillis();
        int seen = UnityPlayer.MESSAGES.size();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            int now = UnityPlayer.MESSAGES.size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            }
            boolean replied = !expectReply || seen > before;
            if (replied && System.currentTimeMillis() - quietSince > 300) {
                return;
            }
        }
    }
}
