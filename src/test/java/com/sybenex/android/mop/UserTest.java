/*
 * Tests NcUserUnity's profile and account methods through SdkTestSupport.call against sdk.server.
 * ImageUtils.sendImage is also called directly, so its failure branches can be reached. Most tests
 * first call login(), which stores user-1's session and the game account "account-1" that the
 * server's profile and account data are keyed on. The upload tests look at both sides: the
 * server's fizzFiles map, and the device's temporary file and UnityPlayer.MESSAGES. The last test
 * runs every method without any session.
 */
package com.sybenex.android.mop;

import android.os.Looper;

import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcUserUnity;
import com.sybenex.android.mop.utils.ImageUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static com.sybenex.android.mop.SdkTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NcUser's jobs through NcUserUnity; the image checks and the upload's error paths. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    /** A 4x4 PNG, base64. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==";
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    private JSONObject call(String method, Object... keyValues) throws Exception {
        return sdk.call(NcUserUnity.class, method, keyValues);
    }

    /** user-1's stored session and game account, as a login leaves them. */
    private void login() {
        sdk.login();
        // sdk.login stores only the session, so the game account id is stored here separately.
        NcPreference.putGameAccountId("account-1");
    }

    private static int error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getInt("error");
    }

    @Test
    public void idsAreThoseStoredAtLogin() throws Exception {
        // Before any login the two getters differ: the params overload answers "" while the
        // no-argument overload answers null.
        assertEquals("", NcUserUnity.getGameAccountId(params()));
        assertNull(NcUserUnity.getUserId());
        JSONObject login = sdk.call(NcAuthUnity.class, "login", "loginType", "guest").getJSONObject("data");
        assertEquals(login.getString("game_account_id"), NcUserUnity.getGameAccountId(params()));
        String userId = NcUserUnity.getUserId(params());
        // A guest login stores a user id beginning "guest-", and both overloads return it.
        assertTrue(userId.startsWith("guest-"));
        assertEquals(userId, NcUserUnity.getUserId());
    }

    @Test
    public void myProfile() throws Exception {
        login();
        assertEquals("user-1", call("getMyProfile").getJSONObject("data").getString("user_id"));
        // Params that are not JSON still produce a reply, through callback "bad", as an error
        // tagged with the NcUser_GetMyProfile domain.
        NcUserUnity.getMyProfile("o", "m", "bad", "not json");
        assertEquals(NcDomain.NcUser_GetMyProfile.getCode(), reply("bad").getJSONObject("error").getInt("domain"));
    }

    @Test
    public void profileImageIsSetThenRead() throws Exception {
        login();
        JSONObject extra = new JSONObject().put("frame", "gold");
        // The extraData frame is stored with the image and returned merged into the image's data,
        // as the read below shows.
        assertEquals("knight", call("setMyProfileImage", "imageType", "preset", "imageKey", "knight", "extraData", extra)
                .getJSONObject("data").getString("image_key"));
        // An extraData value containing a space must still be sent and answered.
        JSONObject image = call("getProfileImage", "gameAccountId", "account-1", "extraData", new JSONObject().put("size", "a b"))
                .getJSONObject("data");
        assertEquals("knight", image.getString("image_key"));
        assertEquals("gold", image.getString("frame"));
    }

    @Test
    public void removedProfileImageIsGone() throws Exception {
        login();
        call("setMyProfileImage", "imageType", "preset", "imageKey", "knight");
        assertTrue(call("removeMyProfileImage", "extraData", new JSONObject()).has("data"));
        // Once the image is removed, the server answers ERROR_NOT_FOUND for it.
        assertEquals(apiserver.PlatformApiServer.ERROR_NOT_FOUND, error(call("getProfileImage", "gameAccountId", "account-1")));
    }

    @Test
    public void uploadedImageBecomesTheProfileImage() throws Exception {
        login();
        // An upload answers image_type "uri", keeps the extraData, and sets image_key to a URL.
        JSONObject image = call("uploadMyProfileImage", "image", PNG, "extraData", new JSONObject().put("frame", "silver"))
                .getJSONObject("data");
        assertEquals("uri", image.getString("image_type"));
        assertEquals("silver", image.getString("frame"));
        // The last path segment of image_key is the token under which the server stored the bytes.
        // With no '/', lastIndexOf gives -1, +1 gives 0, and the whole key is used.
        String token = image.getString("image_key").substring(image.getString("image_key").lastIndexOf('/') + 1);
        assertTrue(sdk.server.fizzFiles.get(token).length > 0);
        // The temporary temp_image.png written for the upload is deleted afterwards.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp_image.png").exists());
    }

    @Test
    public void badImageAnswersCheckErrorOnce() throws Exception {
        login();
        // "x" is no image, so the check fails before any upload: one message reaches Unity and the
        // server stores nothing.
        assertEquals(NcError.Error.PROFILE_IMAGE_CHECK_IMAGE_ERROR.getErrorCode(), error(call("uploadMyProfileImage", "image", "x")));
        assertEquals(1, UnityPlayer.MESSAGES.size());
        assertTrue(sdk.server.fizzFiles.isEmpty());
    }

    @Test
    public void uploadRefusesBadFilesAndAnswersWithoutFileId() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File gif = new File(dir, "a.gif");
        File png = new File(dir, "a.png");
        // A one-byte file: it is the extension that decides the first check. gif is not in the
        // "jpg,png" list, so it is refused before sending and the file is kept.
        Files.write(gif.toPath(), new byte[]{1});
        assertEquals(NcError.Error.PROFILE_IMAGE_CHECK_IMAGE_ERROR, send(sdk.api + "/fizz/files/x", gif));
        assertTrue(gif.exists());
        Files.write(png.toPath(), new byte[]{1});
        // A png passes the extension check and is sent. The sign-in page answers HTML, which is
        // INVALID_RESPONSE_DATA, and the file is deleted after sending.
        assertEquals(NcError.Error.INVALID_RESPONSE_DATA, send(sdk.api + "/nclogin/signin", png)); // an HTML form
        assertFalse(png.exists());
        Files.write(png.toPath(), new byte[]{1});
        // An unknown upload token answers NETWORK_ERROR, and the file is still deleted.
        assertEquals(NcError.Error.NETWORK_ERROR, send(sdk.api + "/fizz/files/unknown-token", png));
        assertFalse(png.exists());
    }

    /** ImageUtils.sendImage as the upload chain calls it -> the error it answers. */
    private static NcError.Error send(String url, File file) throws Exception {
        MetaData meta = MetaData.get(null).setApiInfo("UserTest", "send", NcDomain.NcUser_UploadMyProfileImage);
        List<NcResult> results = new ArrayList<>();
        // Failures land in results; the success callback throws, so any upload that goes through
        // fails the test.
        ImageUtils.INSTANCE.sendImage(url, file, "jpg,png", results::add, meta, response -> {
            throw new AssertionError("uploaded: " + response);
        });
        // Idles the main looper every 10 ms, up to 1000 times, until the failure arrives.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        int code = results.get(0).getError().getInt("error");
        // Maps the code back to its enum; get() throws when no enum constant has that code.
        return Arrays.stream(NcError.Error.values()).filter(e -> e.getErrorCode() == code).findFirst().get();
    }

    @Test
    public void accountsByGameCodeAreTheArrayAnswered() throws Exception {
        login();
        JSONObject account = call("getAccountsByGameCode", "gameCode", "g1").getJSONObject("data").getJSONArray("accounts").getJSONObject(0);
        assertEquals("account-1", account.getString("game_account_id"));
        assertEquals("g1", account.getString("game_code"));
    }

    @Test
    public void accountInfoJoinsCredentialsAndCountry() throws Exception {
        login();
        // Linking a steam credential to user-1 makes getAccountInfo list it in user_credentials.
        sdk.server.linkExternalAccount("user-1", "steam", "steam-7");
        JSONObject info = call("getAccountInfo").getJSONObject("data");
        assertEquals("KR", info.getString("country_code"));
        assertEquals("steam", info.getJSONArray("user_credentials").getJSONObject(0).getString("user_credential_code"));
    }

    @Test
    public void withoutSessionEachAnswersInvalidSession() throws Exception {
        // Each row is a method name followed by its key/value pairs; copyOfRange strips the name.
        // With no login, every call answers INVALID_SESSION, including the upload of a valid PNG.
        Object[][] calls = {{"getMyProfile"}, {"getAccountInfo"}, {"setMyProfileImage", "imageType", "t", "imageKey", "k"},
                {"getProfileImage", "gameAccountId", "a"}, {"uploadMyProfileImage", "image", PNG}, {"removeMyProfileImage"},
                {"getAccountsByGameCode", "gameCode", "g"}};
        for (Object[] c : calls) {
            assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error(call((String) c[0], Arrays.copyOfRange(c, 1, c.length))));
        }
    }
}
