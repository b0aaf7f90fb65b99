/*
 * Tests NcUtilUnity's device features and NcSdkPreferenceUnity's marketing info under Robolectric.
 * Methods that need another app (picker, camera, share chooser, permission prompt) start an
 * NcActivity host. host() builds that started activity, and answer() hands the host the result for
 * the intent it started and checks that the host finishes; the Unity reply for the callback id is
 * then read with SdkTestSupport.reply. Calls that need no activity go through sdk.call or the
 * static getters. ShadowImages lets the media store accept a file path, and DeviceContacts serves
 * the contacts.
 */
package com.sybenex.android.mop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.android.providers.contacts.DeviceContacts;
import com.sybenex.android.mop.unity.NcSdkPreferenceUnity;
import com.sybenex.android.mop.unity.NcUtilUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import static com.sybenex.android.mop.SdkTestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NcUtil's and NcSdkPreference's jobs, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestSupport().start().initialize();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** The NcActivity the call started, shown. */
    private ActivityController<NcActivity> host() {
        // getNextStartedActivity consumes the host's own intent, which leaves the intent the host
        // starts as the next one; tests only peek at that one, so answer() can still take it.
        return Robolectric.buildActivity(NcActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** The other app the host opened answers it; the host, finished, goes away. */
    private void answer(ActivityController<NcActivity> host, int resultCode, Intent data) {
        // The result is matched to the intent the host launched, so the host's pending request is
        // the one that gets answered.
        shadowOf(host.get()).receiveResult(shadowOf(app).getNextStartedActivity(), resultCode, data);
        assertTrue(host.get().isFinishing());
        // Ends the host's lifecycle so the next call can start a fresh host.
        host.pause().stop().destroy();
    }

    @Test
    public void marketingInfoMergesAndAnEmptyValueDeletes() throws Exception {
        assertTrue(NcSdkPreferenceUnity.setMarketingInfo(params("marketingInfo", new JSONObject("{\"a\":\"1\",\"b\":\"2\"}"))));
        // Merging: "a" with an empty value is deleted, "b" is kept from the first call, and "c" is
        // added.
        assertTrue(NcSdkPreferenceUnity.setMarketingInfo(params("marketingInfo", new JSONObject("{\"a\":\"\",\"c\":\"3\"}"))));
        assertEquals("{\"b\":\"2\",\"c\":\"3\"}", NcSdkPreferenceUnity.getMarketingInfo(params()));
        assertTrue(NcSdkPreferenceUnity.clearMarketingInfo(params()));
        assertEquals("{}", NcSdkPreferenceUnity.getMarketingInfo(params()));
    }

    @Test
    public void deviceIdentifiers() throws Exception {
        assertEquals(Build.MODEL, NcUtilUnity.getDeviceModelName(params()));
        // The offset is formatted as a sign, two hour digits, a colon and two minute digits.
        assertTrue(NcUtilUnity.getTimeZoneOffset(params()).matches("[+-]\\d\\d:\\d\\d"));
        String id = NcUtilUnity.getUniqueId(params());
        // The id has 36 characters and is the same on a repeated call.
        assertEquals(36, id.length());
        assertEquals(id, NcUtilUnity.getUniqueId(params()));
        String adid = sdk.call(NcUtilUnity.class, "getAdvertisingId").getJSONObject("data").getString("adid");
        assertEquals(36, adid.length());

        // The default fingerprint is not detected as an emulator; the one set next is.
        assertFalse(NcUtilUnity.checkAndroidEmulator());
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/AE3A/1:user/release-keys");
        assertTrue(NcUtilUnity.checkAndroidEmulator());
    }

    @Test
    public void deviceResourceIsResizedAndEncodedAsAsked() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 400x200 source image stored as a PNG file.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Type 0 opens the picker (ACTION_PICK). image_size 100 with JPG scales 400x200 down to
        // 100 wide, and the 2:1 ratio gives a height of 50.
        NcUtilUnity.getDeviceResource("o", "m", "1", params("type", 0, "options", new JSONObject("{\"image_size\":100,\"image_format\":\"JPG\"}")));
        ActivityController<NcActivity> host = host();
        assertEquals(Intent.ACTION_PICK, shadowOf(app).peekNextStartedActivity().getAction());
        answer(host, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        byte[] image = Base64.decode(SdkTestSupport.reply("1").getJSONObject("data").getString("resource"), Base64.DEFAULT);
        // JPEG data begins with the byte 0xFF.
        assertEquals((byte) 0xFF, image[0]); // JPEG
        assertEquals(50, BitmapFactory.decodeByteArray(image, 0, image.length).getHeight());

        // the camera's photo, no options: PNG at its own size
        NcUtilUnity.getDeviceResource("o", "m", "2", params("type", 1));
        host = host();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(app).peekNextStartedActivity().getAction());
        // The camera answers with a Bitmap in the "data" extra rather than a URI.
        answer(host, Activity.RESULT_OK, new Intent().putExtra("data", BitmapFactory.decodeFile(photo.getPath())));
        image = Base64.decode(SdkTestSupport.reply("2").getJSONObject("data").getString("resource"), Base64.DEFAULT);
        // The PNG signature's second byte is 'P'. Without options the width stays at 400.
        assertEquals('P', image[1]);
        assertEquals(400, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());

        NcUtilUnity.getDeviceResource("o", "m", "3", params("type", 0));
        // Cancelling the picker answers USER_CANCELED.
        answer(host(), Activity.RESULT_CANCELED, null);
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), SdkTestSupport.reply("3").getJSONObject("error").getInt("error"));
    }

    @Test
    public void appSettingsOpenForTheMenu() throws Exception {
        // The "alarm" menu opens the exact-alarm request page for this package; with no menu, the
        // app details settings open instead.
        sdk.call(NcUtilUnity.class, "openAppSettings", "menu", "alarm").getJSONObject("data");
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shown.getAction());
        assertEquals("package:" + app.getPackageName(), shown.getDataString());
        sdk.call(NcUtilUnity.class, "openAppSettings").getJSONObject("data");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** A finished share and a dismissed chooser both answer success. */
    @Test
    public void shareAnswersOnceTheChooserReturns() throws Exception {
        NcUtilUnity.shareLink("o", "m", "1", params("message", "Come play", "url", "example.com/invite"));
        ActivityController<NcActivity> host = host();
        Intent chooser = shadowOf(app).peekNextStartedActivity();
        assertEquals("Come play\nhttp://example.com/invite",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        answer(host, Activity.RESULT_OK, null);
        assertTrue(SdkTestSupport.reply("1").has("data"));

        NcUtilUnity.shareLink("o", "m", "2", params("message", "Come play", "url", "https://example.com"));
        // A dismissed chooser still answers data, the same as a finished share.
        answer(host(), Activity.RESULT_CANCELED, null);
        assertTrue(SdkTestSupport.reply("2").has("data"));
    }

    /** Robolectric decodes no image file through ImageDecoder (legacy graphics), which insertImage(path) uses from API 29. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImages {
        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String title, String description) {
            // Decodes the file to a Bitmap and calls the Bitmap overload, which Robolectric can
            // store.
            return MediaStore.Images.Media.insertImage(resolver, BitmapFactory.decodeFile(path), title, description);
        }
    }

    /** The image goes to the chooser through the media store, and leaves it once the chooser returns; no Base64 is refused. */
    @Test
    @Config(shadows = ShadowImages.class)
    public void sharedImageLeavesTheMediaStoreAfterTheChooser() throws Exception {
        // The URI the insert is expected to produce; registering an output stream for it captures
        // the bytes written into the media store.
        Uri image = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(image, stored);
        NcUtilUnity.shareImage("o", "m", "1", params("base64EncodedImage",
                "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGOQkzsBRwzIHABkaggh4UPC6AAAAABJRU5ErkJggg=="));
        ActivityController<NcActivity> host = host();
        Intent chooser = shadowOf(app).peekNextStartedActivity();
        assertEquals(image, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(stored.size() > 0);
        answer(host, Activity.RESULT_OK, null);
        assertTrue(SdkTestSupport.reply("1").has("data"));
        // After the chooser returns, the image's media store entry is deleted.
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(image));

        // "A" is not valid Base64 image data, so the call answers INVALID_PARAMETER.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), sdk.call(NcUtilUnity.class, "shareImage",
                "base64EncodedImage", "A").getJSONObject("error").getInt("error"));
    }

    @Test
    public void contactsAfterThePermissionPageByPage() throws Exception {
        DeviceContacts contacts = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        contacts.add("Cy", "", "Cole", "+1 (555) 010-3");
        contacts.add("Al", "B", "Ames", "555-0101");
        // Three contacts; Bo has no phone number.
        contacts.add("Bo", "", "Bell", "");

        NcUtilUnity.getDeviceContacts("o", "m", "1", params("pageIndex", 1, "pageSize", 2));
        NcActivity host = host().get();
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Denying READ_CONTACTS on the host's prompt answers CONTACT_NOT_AVAILABLE for callback
        // "1".
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(NcError.Error.CONTACT_NOT_AVAILABLE.getErrorCode(), SdkTestSupport.reply("1").getJSONObject("error").getInt("error"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With the permission granted, no host is needed. The contacts come ordered Al, Bo, Cy,
        // two per page.
        JSONObject page = sdk.call(NcUtilUnity.class, "getDeviceContacts", "pageIndex", 1, "pageSize", 2).getJSONObject("data");
        assertEquals(3, page.getInt("total_count"));
        // Phone numbers are stripped to digits: "555-0101" becomes "5550101", and "+1 (555) 010-3"
        // becomes "+15550103", keeping the plus.
        assertEquals("{\"given_name\":\"Al\",\"middle_name\":\"B\",\"family_name\":\"Ames\",\"phone_number\":\"5550101\"}",
                page.getJSONArray("contacts").get(0).toString());
        assertEquals("", page.getJSONArray("contacts").getJSONObject(1).getString("phone_number"));
        page = sdk.call(NcUtilUnity.class, "getDeviceContacts", "pageIndex", 2, "pageSize", 2).getJSONObject("data");
        assertEquals("+15550103", page.getJSONArray("contacts").getJSONObject(0).getString("phone_number"));
        assertEquals(1, page.getJSONArray("contacts").length());
        // A page past the end answers an empty array, not an error.
        page = sdk.call(NcUtilUnity.class, "getDeviceContacts", "pageIndex", 3, "pageSize", 2).getJSONObject("data");
        assertEquals(0, page.getJSONArray("contacts").length());
        Thread[] answeredOn = new Thread[1]; // on the main thread, as the other pages
        // Calls NcUtil directly to record the thread the callback runs on; the loop idles the main
        // looper until it is called or 5 seconds pass.
        NcUtil.getDeviceContacts(UnityPlayer.currentActivity, 3, 2, r -> answeredOn[0] = Thread.currentThread());
        for (int i = 0; answeredOn[0] == null && i < 500; i++, Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), answeredOn[0]);
        assertEquals(3, sdk.call(NcUtilUnity.class, "getAllDeviceContacts").getJSONObject("data").getJSONArray("contacts").length());
        // A negative pageIndex answers INVALID_PARAMETER.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(),
                sdk.call(NcUtilUnity.class, "getDeviceContacts", "pageIndex", -1, "pageSize", 2).getJSONObject("error").getInt("error"));
    }
}
