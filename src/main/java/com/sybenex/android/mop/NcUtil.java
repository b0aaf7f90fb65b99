package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.ContentSharingFragment;
import com.sybenex.android.mop.internal.DeviceResourceFragment;
import com.sybenex.android.mop.internal.EmulatorDetector;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 유틸리티 클래스.
 * </p>
 *     MetaData API를 통해 호출 전용 정보를 추가할 수 있으며 API 로그를 통해 정상 동작 여부를 확인할 수 있습니다.<br/>
 * </p>
 */
public class NcUtil {
    private static final String TAG = "NcUtil";

    /**
     * 디바이스 모델명을 반환한다.
     *
     * @return String 디바이스 모델명
     */
    public static String getDeviceModelName() {
        return getDeviceModelName(null);
    }

    /**
     * 디바이스 모델명을 반환한다.
     *
     * @param metaData 호출 정보 저장
     * @return String 디바이스 모델명
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceModelName(@Nullable final MetaData metaData) {
        // API name and domain are set on the MetaData first, so validation and the API log both
        // carry them. Each overload without MetaData passes null to this one.
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getDeviceModelName", NcDomain.NcUtil_GetDeviceModelName);

        Validate validator = new Validate(meta);
        if (!validator.isValid()) {
            return null;
        }

        try {
            String deviceModelName = Build.MODEL;
            ApiLogManager.get().end(deviceModelName, meta);
            return deviceModelName;
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
            return null;
        }
    }

    /**
     * Advertising ID 를 반환한다.
     *
     * @param context  안드로이드 context
     * @param callback 콜백
     */
    public static void getAdvertisingId(final Context context, final NcCallback callback) {
        getAdvertisingId(context, callback, null);
    }

    /**
     * Advertising ID 를 반환한다.
     *
     * @param context  안드로이드 context
     * @param callback 콜백
     * @param metaData 호출 정보 저장
     */
    public static void getAdvertisingId(
            final Context context,
            final NcCallback callback,
            @Nullable final MetaData metaData
    ) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getAdvertisingId", NcDomain.NcUtil_GetAdvertisingId);

        final NcCallback wrappedCallback = ApiLogHelper.wrap(callback, meta);

        Validate validator = new Validate(wrappedCallback, meta, false);
        validator.addValidator(new NotNullValidator("context", context));
        if (!validator.isValid()) {
            return;
        }

        getAdvertisingIdInternal(context, wrappedCallback);
    }


    /**
     * The Advertising ID is read on the AsyncTask thread pool because AdvertisingIdClient must not
     * be called on the main thread. onPostExecute then delivers the result on the main thread.
     */
    static void getAdvertisingIdInternal(final Context context, final NcCallback callback) {
        class GetAdidTask extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                // Every failure path ends in an empty string instead of an error. The callback
                // therefore always gets a success result, with "adid" set to "" when no ID could
                // be read.
                final String NO_ADID = "";
                String adid = NO_ADID;
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (adInfo == null) {
                        return NO_ADID;
                    }
                    String idString = adInfo.getId();
                    if (idString != null) {
                        adid = idString;
                    }
                } catch (IOException e) {
                    LogUtils.w(TAG, "IOException : ", e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    LogUtils.w(TAG, "GooglePlayServicesNotAvailableException : ", e);
                } catch (GooglePlayServicesRepairableException e) {
                    LogUtils.w(TAG, "GooglePlayServicesRepairableException : ", e);
                } catch (Exception e) {
                    LogUtils.w(TAG, "Exception : ", e);
                }
                return adid;
            }

            @Override
            protected void onPostExecute(String adid) {
                // A null callback is allowed. The lookup still runs, but the result is discarded.
                if (callback != null) {
                    NcJSONObject jsonObject = new NcJSONObject();
                    jsonObject.put("adid", adid);
                    callback.onCompleted(NcResultBuilder.buildSuccess(jsonObject));
                }
            }
        }
        new GetAdidTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    /**
     * 현재 단말의 Timezone offset 정보를 반환한다.
     *
     * @return UTC 기준 동경 시간대 표시
     */
    public static String getTimeZoneOffset() {
        return getTimeZoneOffset(null);
    }

    /**
     * 현재 단말의 Timezone offset 정보를 반환한다.
     *
     * @param metaData 호출 정보 저장
     * @return UTC 기준 동경 시간대 표시
     */
    public static String getTimeZoneOffset(@Nullable final MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getTimeZoneOffset", NcDomain.NcUtil_GetTimeZoneOffset);

        Validate validator = new Validate(meta);
        if (!validator.isValid()) {
            return null;
        }

        String timezone = Utils.getTimeZoneOffset();
        ApiLogManager.get().end(timezone, meta);

        return timezone;
    }

    /**
     * 안드로이드 에뮬레이터 설치 유무 판별.
     *
     * @return true = 에뮬레이터 설치됨, false = 에뮬레이터 설치되지 않음
     */
    public static boolean checkAndroidEmulator() {
        return checkAndroidEmulator(null);
    }

    /**
     * 안드로이드 에뮬레이터 설치 유무 판별.
     *
     * @param metaData 호출 정보 저장
     * @return true = 에뮬레이터 설치됨, false = 에뮬레이터 설치되지 않음
     */
    public static boolean checkAndroidEmulator(@Nullable final MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "checkAndroidEmulator", NcDomain.NcUtil_CheckAndroidEmulator);

        Validate validator = new Validate(meta);
        if (!validator.isValid()) {
            return false;
        }

        // True once an emulator name has been found and stored.
        String emulatorName = getAndroidEmulatorName();
        return emulatorName != null;
    }

    /**
     * 사진 및 카메라를 통해 이미지를 지정 사이즈로 가져온다.
     *
     * @param activity    안드로이드 activity
     * @param type        type of device resource
     * @param properties  properties of resource to retrieve
     * @param callback    콜백
     */
    public static void getDeviceResource(
            final Activity activity,
            final int type,
            final Map<String, Object> properties,
            final NcCallback callback
    ) {
        getDeviceResource(activity, type, properties, callback, null);
    }

    /**
     * 사진 및 카메라를 통해 이미지를 지정 사이즈로 가져온다.
     *
     * @param activity    안드로이드 activity
     * @param type        type of device resource
     * @param properties  properties of resource to retrieve
     * @param callback    콜백
     * @param metaData    호출 정보 저장
     */
    public static void getDeviceResource(
            final Activity activity,
            final int type,
            @Nullable final Map<String, Object> properties,
            final NcCallback callback,
            @Nullable final MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getDeviceResource", NcDomain.NcUtil_GetDeviceResource);

        final NcCallback wrappedCallback = ApiLogHelper.wrap(callback, meta);

        Validate validator = new Validate(wrappedCallback, meta);
        // Type and options are recorded in the validation log before any check runs, so rejected
        // calls still show their inputs.
        validator.setLog("type=%s, options=%s", type, properties);
        validator.addValidator(new NotNullValidator("activity", activity));
        validator.addValidator(new RangeValidator("type", type).setMin(0).setMax(1));
        if (!validator.isValid()) {
            return;
        }

        // The callback is registered before the fragment is started, so the fragment's result has
        // a receiver. Expected layout of objects: on success [true, resource String]; on failure
        // [false, int error code, String message].
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, new InternalCallback() {
            @Override
            public Object callback(Object... objects) {
                // objects[0] is unboxed to a boolean, so the fragment must always pass a Boolean
                // first.
                boolean success = (boolean) objects[0];

                NcResult ncResult = null;
                if (success) {
                    JSONObject jsonObject = new JSONObject();
                    try {

                        jsonObject.put("type", type);
                        jsonObject.put("resource", (String) objects[1]);

                    } catch (JSONException ignore) {
                    }
                    ncResult = NcResultBuilder.buildSuccess(jsonObject);
                } else {
                    int errCode = (int) objects[1];
                    String errMessage = (String) objects[2];
                    ncResult = NcResultBuilder.buildError(meta.getApiDomain(), errCode, errMessage);
                }

                if (wrappedCallback != null) {
                    wrappedCallback.onCompleted(ncResult);
                }
                return null;
            }
        });

        Bundle data = new Bundle();
        int deviceResourceType;
        // Public type 0 maps to internal code 1000 and type 1 maps to 1001. Only 0 and 1 pass the
        // range check above, so the default branch is not reached after validation.
        switch (type) {
            case 0:
                deviceResourceType = 1000;
                break;
            case 1:
                deviceResourceType = 1001;
                break;
            default:
                deviceResourceType = 0;
        }
        data.putInt("type", deviceResourceType);

        // Image options are sent only for a non-empty map. With no options, the fragment gets the
        // type and nothing else.
        if (properties != null && properties.size() > 0
                && (type == 0 || type == 1)) {
            Object tmpImageSize = properties.get("image_size");
            String tmpImageFormat = (String) properties.get("image_format");
            LogUtils.d(TAG, "temp ImageSize=%s, ImageFormat=%s", tmpImageSize, tmpImageFormat);

            // image_size can be any object whose toString is an integer: 512 and "512" both give
            // 512. A missing key gives 0.
            int imageSize = tmpImageSize == null ? 0 : Integer.valueOf(tmpImageSize.toString());
            // The format is kept in its original case if it matches png, jpeg or jpg in any case.
            // For example, "PNG" is passed on as "PNG", while "gif" becomes null.
            String imageFormat = tmpImageFormat == null ? null : (tmpImageFormat.toLowerCase().matches("png|jpeg|jpg") ? tmpImageFormat : null);

            data.putInt("image_size", imageSize);
            data.putString("image_format", imageFormat);
        }

        Utils.startNcActivity(activity, DeviceResourceFragment.class, data);
    }

    /**
     * 퍼미션 설정 창을 이동한다.
     *
     * @param activity 안드로이드 activity
     * @param callback 콜백
     * @deprecated openAppSettings(Activity, type, NcCallback) 사용을 권장.
     */
    @Deprecated
    public static void openAppSettings(
            final Activity activity,
            final NcCallback callback
    ) {
        openAppSettings(activity, callback, null);
    }

    /**
     * 퍼미션 설정 창을 이동한다.
     *
     * @param activity 안드로이드 activity
     * @param callback 콜백
     * @param metaData 호출 정보 저장
     * @deprecated openAppSettings(Activity, type, NcCallback) 사용을 권장.
     */
    @Deprecated
    public static void openAppSettings(
            final Activity activity,
            final NcCallback callback,
            @Nullable MetaData metaData
    ) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "openAppSettings", NcDomain.NcUtil_OpenAppSettings);
        NcCallback wrappedCallback = ApiLogHelper.wrap(callback, meta);

        Validate validator = new Validate(wrappedCallback, meta);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid()) {
            return;
        }

        ApiLogManager.get().end(meta);

        // Success is reported before startActivity runs, so the callback does not say whether the
        // settings screen actually opened.
        if (wrappedCallback != null) {
            wrappedCallback.onCompleted(NcResultBuilder.buildSuccess());
        }

        activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * 지정한 Permission 항목에 따라 권한 설정 창을 이동한다.
     *
     * @param activity 안드로이드 activity
     * @param type     권한 설정 항목
     * @param callback 콜백
     */
    public static void openAppSettings(
            final Activity activity,
            @Nullable String type,
            final NcCallback callback
    ) {
        openAppSettings(activity, type, callback, null);
    }

    /**
     * 지정한 Permission 항목에 따라 권한 설정 창을 이동한다.
     *
     * @param activity 안드로이드 activity
     * @param type     권한 설정 항목
     * @param callback 콜백
     * @param metaData 호출 정보 저장
     */
    public static void openAppSettings(
            final Activity activity,
            @Nullable String type,
            final NcCallback callback,
            @Nullable MetaData metaData
    ) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "openAppSettings", NcDomain.NcUtil_OpenAppSettings);
        NcCallback wrappedCallback = ApiLogHelper.wrap(callback, meta);

        // A null type is replaced before the switch, so the switch never sees null and defaults to
        // the app details screen.
        if (type == null) type = "app";

        Validate validator = new Validate(wrappedCallback, meta);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid()) {
            return;
        }

        ApiLogManager.get().end(meta);


        // The match ignores case, so "Alarm" and "ALARM" behave like "alarm". Any value other than
        // "alarm" opens the app details screen, just as "app" does.
        switch (type.toLowerCase()) {
            case "alarm":
                // On Android 12 (API 31) and later, "alarm" opens the exact-alarm permission
                // screen for this package. On older versions no break is reached, so execution
                // falls through to the app details screen below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Success is reported before the settings screen is launched. It only means
                    // the screen was requested, not that the user changed any permission.
                    if (wrappedCallback != null)
                        wrappedCallback.onCompleted(NcResultBuilder.buildSuccess());
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    intent.setData(uri);
                    activity.startActivity(intent);
                    break;
                }
            case "app":
            default:
                if (wrappedCallback != null)
                    wrappedCallback.onCompleted(NcResultBuilder.buildSuccess());

                activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
        }
    }

    /**
     * 퍼스트 파티 DID (디바이스 ID) 를 반환한다.
     */
    public static String getUniqueId() {
        return getUniqueId(null);
    }

    /**
     * 퍼스트 파티 DID (디바이스 ID) 를 반환한다.
     *
     * @param metaData 호출 정보 저장
     */
    public static String getUniqueId(@Nullable final MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getUniqueId", NcDomain.NcUtil_GetUniqueId);

        Validate validator = new Validate(meta, false);
        if (!validator.isValid()) {
            return null;
        }

        // The missing-context case returns before the API log is ended, so no ID is logged as the
        // result.
        if (NcPlatformSdk.getApplicationContext() == null) {
            LogUtils.w(TAG, "getUniqueId Error : Context is not initialized");
            return null;
        }

        String did = getUniqueIdInternal();

        ApiLogManager.get().end(did, meta);

        return did;
    }

    /**
     * The first call creates a random UUID and stores it, and later calls return the stored value.
     * An empty stored value is treated as missing and is regenerated. Without an application
     * context this returns null and stores nothing.
     */
    public static String getUniqueIdInternal() {
        if (NcPlatformSdk.getApplicationContext() == null) {
            LogUtils.w(TAG, "getUniqueId Error : Context is not initialized");
            return null;
        }

        String did = NcPreference.getMapDeviceId();

        if (TextUtils.isEmpty(did)) {
            did = UUID.randomUUID().toString();
            NcPreference.putMapDeviceId(did);
        }
        return did;
    }

    /**
     * 메시지와 링크를 공유한다.
     *
     * @param activity 안드로이드 activity
     * @param message  메시지 내용
     * @param url      링크 URL
     * @param callback 콜백
     */
    public static void shareLink(
            final Activity activity,
            @Nullable final String message,
            @Nullable final String url,
            final NcCallback callback) {
        shareLink(activity, message, url, callback, null);
    }

    /**
     * 메시지와 링크를 공유한다.
     *
     * @param activity 안드로이드 activity
     * @param message  메시지 내용
     * @param url      링크 URL
     * @param callback 콜백
     * @param metaData 호출 정보 저장
     */
    public static void shareLink(
            final Activity activity,
            @Nullable final String message,
            @Nullable final String url,
            final NcCallback callback,
            @Nullable MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "shareLink", NcDomain.NcUtil_ShareLink);
        final NcCallback wrappedCallback = ApiLogHelper.wrap(callback, meta);

        Validate validator = new Validate(wrappedCallback, meta, false);
        validator.addValidator(new NotNullValidator("activity", activity));
        validator.addValidator(new NotEmptyValidator("message", message));
        validator.addValidator(new NotEmptyValidator("url", url));
        if (!validator.isValid()) {
            return;
        }

        // Null objects or a true objects[0] means sharing ended without an error. USER_CANCELED is
        // also reported as success. Any other code becomes an error, using objects[1] as the code
        // and objects[2] as the message.
        InternalCallbackHelper.registerCallback(
                InternalCallbackHelper.CallbackId.SHARE_CONTENT,
                objects -> {
                    if (objects != null && !(boolean) objects[0]) {
                        if ((int) objects[1] != NcError.Error.USER_CANCELED.getErrorCode()) {
                            wrappedCallback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), (int) objects[1], (String) objects[2]));
                        } else {
                            wrappedCallback.onCompleted(NcResultBuilder.buildSuccess());
                        }
                    } else {
                        wrappedCallback.onCompleted(NcResultBuilder.buildSuccess());
                    }
                    return null;
                });

        // url has already passed the not-empty check, so Uri.parse below receives a non-empty
        // string.
        String webUrl = url == null ? "" : url;

        if (TextUtils.isEmpty(Uri.parse(url).getScheme())) {
            webUrl = "http://" + url;
        }

        Bundle data = new Bundle();
        data.putString("type", "type_link");
        data.putString("message", message);
        data.putString("link_url", webUrl);

        Utils.startNcActivity(activity, ContentSharingFragment.class, data);
    }

    /**
     * Base64 로 인코딩된 이미지를 공유한다.
     *
     * @param activity     안드로이드 activity
     * @param encodedImage 이미지
     * @param callback     콜백
     */
    public static void shareImage(
            final Activity activity,
            @Nullable final String encodedImage,
            final NcCallback callback) {
        shareImage(activity, encodedImage, callback, null);
    }

    /**
     * Base64 로 인코딩된 이미지를 공유한다.
     *
     * @param activity     안드로이드 activity
     * @param encodedImage 이미지
     * @param callback     콜백
     * @param metaData     호출 정보 저장
     */
    public static void shareImage(
            final Activity activity,
            @Nullable final String encodedImage,
            final NcCallback callback,
            @Nullable MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "shareImage", NcDomain.NcUtil_ShareImage);
        final NcCallback wrappedCallback = ApiLogHelper.wrap(callback, meta);

        Validate validator = new Validate(wrappedCallback, meta, false);
        validator.addValidator(new NotNullValidator("activity", activity));
        validator.addValidator(new NotEmptyValidator("encodedImage", encodedImage));
        if (!validator.isValid()) {
            return;
        }

        // The image is first written to a temp file and then inserted into MediaStore. If either
        // step fails, the call ends with INVALID_PARAMETER and the share screen is never started.
        final File imageFile = createImageFile(encodedImage);
        if (imageFile == null) {
            wrappedCallback.onCompleted(
                    NcResultBuilder.buildError(
                            meta.getApiDomain(),
                            NcError.Error.INVALID_PARAMETER.getErrorCode(),
                            "Failed create generate image file"));
            return;
        }
        final String filePath = createImageFilePathOnMediaStore(activity, imageFile);
        if (filePath == null) {
            wrappedCallback.onCompleted(
                    NcResultBuilder.buildError(
                            meta.getApiDomain(),
                            NcError.Error.INVALID_PARAMETER.getErrorCode(),
                            "Failed to create image path"));
            return;
        }

        // 공유가 끝나면 MediaStore 에 추가한 이미지를 삭제한다
        InternalCallbackHelper.registerCallback(
                InternalCallbackHelper.CallbackId.SHARE_CONTENT,
                objects -> {
                    // The MediaStore entry is deleted before the result is reported, whether
                    // sharing succeeded, failed or was cancelled.
                    int result = activity.getContentResolver().delete(Uri.parse(filePath), null, null);
                    LogUtils.d(TAG, "delete file result : %s, %s", filePath, result);

                    // Result mapping is the same as in shareLink: null, true or USER_CANCELED gives
                    // success, and any other code gives an error.
                    if (objects != null && !(boolean) objects[0]) {
                        if ((int) objects[1] != NcError.Error.USER_CANCELED.getErrorCode()) {
                            wrappedCallback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), (int) objects[1], (String) objects[2]));
                        } else {
                            wrappedCallback.onCompleted(NcResultBuilder.buildSuccess());
                        }
                    } else {
                        wrappedCallback.onCompleted(NcResultBuilder.buildSuccess());
                    }
                    return null;
                });

        Bundle data = new Bundle();
        data.putString("type", "type_image");
        data.putString("image_path", filePath);
        Utils.startNcActivity(activity, ContentSharingFragment.class, data);
    }


    /**
     * Decodes the Base64 string and writes the bytes to a new temp file. Input that is not valid
     * Base64 returns null before any file is created.
     */
    private static File createImageFile(String encodedImage) {
        OutputStream fileOutputStream = null;
        File imageFile = null;

        byte[] byteArray = null;
        try {
            byteArray = Base64.decode(encodedImage, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "generateImageFilePath Error-decode : ", e);
            return null;
        }

        try {

            // The ".jpg" suffix is fixed, whatever format the decoded bytes are in.
            imageFile = File.createTempFile("ncmop_share", ".jpg");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fileOutputStream = Files.newOutputStream(imageFile.toPath());
            } else {
                fileOutputStream = new FileOutputStream(imageFile);
            }
            fileOutputStream.write(byteArray);

        } catch (IOException e) {
            LogUtils.e(TAG, "generateImageFilePath Error-write : ", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e1) {
                    LogUtils.e(TAG, "generateImageFilePath Error-close : ", e1);
                }
            }
        }

        return imageFile;
    }

    /**
     * Inserts the file into the image MediaStore and returns the content URI as a string. Returns
     * null when imageFile is null, when the file cannot be found, or when insertImage returns
     * null.
     */
    private static String createImageFilePathOnMediaStore(Context context, File imageFile) {
        String filePath = null;
        try {
            if (imageFile != null) {
                filePath = MediaStore.Images.Media.insertImage(context.getContentResolver()
                        , imageFile.getPath(), "Share Image", null);
            }
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, "generateImageFilePath Error-insertImage : ", e);
        }

        return filePath;
    }

    /**
     * Hidden. MAP API 용 DID (디바이스 ID) 를 반환한다.
     */
    public static String getDeviceAuthDidInternal() {
        if (NcPlatformSdk.getApplicationContext() == null) {
            LogUtils.w(TAG, "getUniqueId Error : Context is not initialized");
            return null;
        }

        // This uses a separate preference from getUniqueIdInternal, so this ID and the unique ID
        // are generated independently. Creation follows the same rule: an empty or missing value
        // gets a new UUID, which is then stored.
        String did = NcPreference.getDeviceAuthDid();

        if (TextUtils.isEmpty(did)) {
            did = UUID.randomUUID().toString();
            NcPreference.putDeviceAuthDid(did);
        }
        return did;
    }

    /**
     * 안드로이드 에뮬레이터가 설치되어 있는지 판별한다. 설치되어 있다면 에뮬레이터 이름을 반환하고, 그렇지 않다면 null을 리턴한다.
     *
     * @return 안드로이드 에뮬레이터 이름
     */
    private static String getAndroidEmulatorName() {
        LogUtils.d(TAG, "getAndroidEmulatorName");

        String emulatorName = NcPreference.getAndroidEmulatorName();
        if (emulatorName == null) {
            EmulatorDetector.EmulatorType type = EmulatorDetector.get(NcPlatformSdk.getApplicationContext()).detect();
            if (type != EmulatorDetector.EmulatorType.UNKNOWN) {
                emulatorName = type.name();
                NcPreference.putAndroidEmulatorName(emulatorName);
            }
        }
        return emulatorName;
    }

    /**
     * Scv API 용 scv device id를 반환한다.
     */
    public static String getScvDeviceId(Context context) {
        // The given context is set as the SDK context only if none is set yet. This lets
        // NcPreference be read even before the SDK has been initialised.
        if (NcPlatformSdk.getApplicationContext() == null) { // Application Context 가 없을때
            NcPlatformSdk.setApplicationContext(context);
        }
        String scvDeviceId = NcPreference.getScvDeviceId();

        // NcPreference 에 scvDeviceId 가 없으면 생성하여 저장
        if (TextUtils.isEmpty(scvDeviceId)) {
            scvDeviceId = UUID.randomUUID().toString();
            NcPreference.putScvDeviceId(scvDeviceId);
        }
        return scvDeviceId;
    }

    /**
     * 디바이스 연락처 일부를 가져온다.
     *
     * @param activity  연락처 리스트를 가져올 액티비티
     * @param pageIndex 페이지 인덱스 (0 이하면 오류)
     * @param pageSize  페이지 사이즈 (0 이하면 오류)
     * @param callback  콜백
     */
    public static void getDeviceContacts(final Activity activity, final int pageIndex, final int pageSize, final NcCallback callback) {
        getDeviceContacts(activity, pageIndex, pageSize, callback, null);
    }

    /**
     * 디바이스 연락처 일부를 가져온다.
     *
     * @param activity  연락처 리스트를 가져올 액티비티
     * @param pageIndex 페이지 인덱스 (0 이하면 오류)
     * @param pageSize  페이지 사이즈 (0 이하면 오류)
     * @param callback  콜백
     * @param metaData  호출 정보 저장
     */
    public static void getDeviceContacts(final Activity activity, final int pageIndex, final int pageSize, final NcCallback callback, @Nullable MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getDeviceContacts", NcDomain.NcUtil_GetDeviceContacts);
        NcCustomDataCallback customCallback = ApiLogHelper.wrapCustomData(callback, meta);

        Validate validator = new Validate(callback, meta, false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid()) {
            return;
        }

        // Zero and negative values are rejected here. The error goes through the wrapped
        // custom-data callback with null data.
        if (pageIndex <= 0 || pageSize <= 0) {
            customCallback.onCompleted(
                    NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_PARAMETER.getErrorCode(), "pageIndex or pageSize is 0 or less"),
                    null);
            return;
        }

        UtilManager.getDeviceContacts(activity, pageIndex, pageSize, customCallback, meta);
    }

    /**
     * 디바이스 연락처 전체를 가져온다.
     *
     * @param activity 연락처 리스트를 가져올 액티비티
     * @param callback 콜백
     */
    public static void getAllDeviceContacts(final Activity activity, final NcCallback callback) {
        getAllDeviceContacts(activity, callback, null);
    }


    /**
     * 디바이스 연락처 전체를 가져온다.
     *
     * @param activity 연락처 리스트를 가져올 액티비티
     * @param callback 콜백
     * @param metaData 호출 정보 저장
     */
    public static void getAllDeviceContacts(final Activity activity, final NcCallback callback, @Nullable MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getAllDeviceContacts", NcDomain.NcUtil_GetAllDeviceContacts);
        NcCustomDataCallback customCallback = ApiLogHelper.wrapCustomData(callback, meta);

        Validate validator = new Validate(callback, meta, false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid()) {
            return;
        }

        UtilManager.getAllDeviceContacts(activity, customCallback, meta);
    }
}
