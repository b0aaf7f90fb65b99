/*
 * Public entry points for bucket and bucket-object calls on game storage. Every method follows the
 * same order. It tags the MetaData with the API name and domain, wraps the callback with
 * ApiLogHelper, checks that the required names are not empty, and only then hands the request to
 * StorageManager. Validate is given the wrapped callback, so whatever it reports on a failed check
 * also passes through the logging wrapper. StorageManager is never called when a check fails.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game storage facade: buckets and bucket objects of the logged-in user.
 */
public class NcStorage {
    private static final String TAG = NcStorage.class.getSimpleName();

    private NcStorage() {
    }

    public static void getBucket(String bucketName, NcCallback callback, MetaData metaData) {
        // The tagged MetaData replaces the parameter, so the wrapper, the check and StorageManager
        // all share the same API info.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getBucket", NcDomain.NcStorage_GetBucket);
        // Wrapping must come after tagging, because the wrapper is built with the tagged MetaData.
        // It must also come before Validate, so results from the check go through the wrapper.
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("bucketName", bucketName));
        // On a failed check the method just returns, and the request is not sent.
        if (!validate.isValid()) {
            return;
        }
        StorageManager.get().getBucket(bucketName, callback, metaData);
    }

    public static void getBucketObject(String bucketName, String objectName, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getBucketObject", NcDomain.NcStorage_GetBucketObject);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("bucketName", bucketName));
        // Both names are required here; a request with only a bucket name is rejected before it
        // reaches StorageManager.
        validate.addValidator(new NotEmptyValidator("objectName", objectName));
        if (!validate.isValid()) {
            return;
        }
        StorageManager.get().getBucketObject(bucketName, objectName, callback, metaData);
    }

    public static void getMultipleBucketObjects(JSONArray bucketObjectNames, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getMultipleBucketObjects", NcDomain.NcStorage_GetMultipleBucketObjects);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("bucketObjectNames", bucketObjectNames));
        if (!validate.isValid()) {
            return;
        }
        // Only the presence of the names array is checked here; its entries are passed on as
        // given.
        StorageManager.get().getMultipleBucketObjects(bucketObjectNames, callback, metaData);
    }

    public static void addBucketObject(String bucketName, String objectName, String value, JSONObject objectMetadata,
                                       NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "addBucketObject", NcDomain.NcStorage_AddBucketObject);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // value and the metadata are only logged, not checked, so either may be null or empty when
        // it reaches StorageManager.
        validate.setLog("value=%s, metadata=%s", value, objectMetadata);
        validate.addValidator(new NotEmptyValidator("bucketName", bucketName));
        validate.addValidator(new NotEmptyValidator("objectName", objectName));
        if (!validate.isValid()) {
            return;
        }
        StorageManager.get().addBucketObject(bucketName, objectName, value, objectMetadata, callback, metaData);
    }

    public static void updateBucketObject(String bucketName, String objectName, String value, int expirationSeconds,
                                          NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "updateBucketObject", NcDomain.NcStorage_UpdateBucketObject);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // expirationSeconds is logged but not range-checked, so zero or negative values are passed
        // on unchanged.
        validate.setLog("value=%s, expirationSeconds=%d", value, expirationSeconds);
        validate.addValidator(new NotEmptyValidator("bucketName", bucketName));
        validate.addValidator(new NotEmptyValidator("objectName", objectName));
        if (!validate.isValid()) {
            return;
        }
        StorageManager.get().updateBucketObject(bucketName, objectName, value, expirationSeconds, callback, metaData);
    }

    public static void removeBucketObject(String bucketName, String objectName, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "removeBucketObject", NcDomain.NcStorage_RemoveBucketObject);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("bucketName", bucketName));
        validate.addValidator(new NotEmptyValidator("objectName", objectName));
        if (!validate.isValid()) {
            return;
        }
        StorageManager.get().removeBucketObject(bucketName, objectName, callback, metaData);
    }

    public static void addBucket(String bucketName, JSONObject bucketMetadata, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "addBucket", NcDomain.NcStorage_AddBucket);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // bucketMetadata is only logged, so a null value reaches StorageManager unchanged.
        validate.setLog("metadata=%s", bucketMetadata);
        validate.addValidator(new NotEmptyValidator("bucketName", bucketName));
        if (!validate.isValid()) {
            return;
        }
        StorageManager.get().addBucket(bucketName, bucketMetadata, callback, metaData);
    }

    public static void removeBucket(String bucketName, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "removeBucket", NcDomain.NcStorage_RemoveBucket);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("bucketName", bucketName));
        if (!validate.isValid()) {
            return;
        }
        // Only the bucket name is required to remove a bucket.
        StorageManager.get().removeBucket(bucketName, callback, metaData);
    }
}
