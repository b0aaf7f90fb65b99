/*
 * Turns each storage call into one HTTP request authorised by the current session. Every method
 * first gets the stored session from checkSession and stops if it is empty. It then builds the
 * body, if there is one, as an NcJSONObject and passes it to a StorageRequest factory together
 * with a listener that wraps the caller's callback. The request runs with the caller's MetaData.
 * Reads use GET through the modify factories with no body; the multi-object read builds its
 * request directly.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.StorageRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game storage: buckets and their objects, kept on the server per session. Body fields: an object
 * is sent as {"value", "metadata"} when added and {"value", "expiration_seconds"} when updated, a
 * bucket as {"metadata"}. The first commit fixes none of them: these are the names the Unity bridge
 * uses (its expirationSeconds in the server's snake case).
 */
class StorageManager extends BaseManager {
    private static final String TAG = StorageManager.class.getSimpleName();

    /**
     * Volatile for the double-checked locking in get.
     */
    private static volatile StorageManager instance;

    private StorageManager() {
    }

    static StorageManager get() {
        if (instance == null) {
            synchronized (StorageManager.class) {
                if (instance == null) {
                    instance = new StorageManager();
                }
            }
        }
        return instance;
    }

    void getBucket(String bucketName, NcCallback callback, MetaData metaData) {
        String session = checkSession(callback, metaData);
        if (session == null) return;
        // A null body and the GET method make this a read of the bucket.
        StorageRequest.modifyBucket(null, bucketName, session, getListener(callback, metaData), NcHttpRequest.Method.GET).execute(metaData);
    }

    void getBucketObject(String bucketName, String objectName, NcCallback callback, MetaData metaData) {
        String session = checkSession(callback, metaData);
        if (session == null) return;
        // Same read pattern, narrowed to one object in the bucket.
        StorageRequest.modifyBucketObject(null, bucketName, objectName, session, getListener(callback, metaData), NcHttpRequest.Method.GET).execute(metaData);
    }

    /**
     * bucketObjectNames: [{"bucket_name", "object_name"}, ...] as the bridge builds it, sent
     * URL-encoded as the "objects" query parameter (the first commit fixes no query form).
     */
    void getMultipleBucketObjects(JSONArray bucketObjectNames, NcCallback callback, MetaData metaData) {
        String session = checkSession(callback, metaData);
        if (session == null) return;
        // The constant is joined straight to "objects=", so any "?" or "&" separator must already
        // end it; URLEncoder applies form encoding to the JSON text, turning spaces into "+".
        String path = Constants.ApiUri.STORAGE_GET_MULTIPLE_BUCKET_OBJECTS + "objects=" + Utils.UrlEncode(bucketObjectNames.toString());
        // Sent with a SESSION access token built here from the same session string that the other
        // methods pass to StorageRequest.
        new NcHttpRequest(NcHttpRequest.Method.GET, path, null, new NcAccessToken(NcAccessToken.Type.SESSION, session),
                getListener(callback, metaData)).execute(metaData);
    }

    void addBucketObject(String bucketName, String objectName, String value, JSONObject objectMetadata, NcCallback callback, MetaData metaData) {
        String session = checkSession(callback, metaData);
        if (session == null) return;
        NcJSONObject params = new NcJSONObject();
        params.put("value", value);
        params.put("metadata", objectMetadata);
        // The value goes out as the given string; the metadata object is nested under "metadata".
        StorageRequest.addBucketObject(params, bucketName, objectName, session, getListener(callback, metaData)).execute(metaData);
    }

    void updateBucketObject(String bucketName, String objectName, String value, int expirationSeconds, NcCallback callback, MetaData metaData) {
        String session = checkSession(callback, metaData);
        if (session == null) return;
        NcJSONObject params = new NcJSONObject();
        params.put("value", value);
        // The seconds go out unchanged as an integer, including zero or negative values.
        params.put("expiration_seconds", expirationSeconds);
        StorageRequest.updateBucketObject(params, bucketName, objectName, session, getListener(callback, metaData)).execute(metaData);
    }

    void removeBucketObject(String bucketName, String objectName, NcCallback callback, MetaData metaData) {
        String session = checkSession(callback, metaData);
        if (session == null) return;
        // Delete carries no body, only the names and the session.
        StorageRequest.removeBucketObject(bucketName, objectName, session, getListener(callback, metaData)).execute(metaData);
    }

    void addBucket(String bucketName, JSONObject bucketMetadata, NcCallback callback, MetaData metaData) {
        String session = checkSession(callback, metaData);
        if (session == null) return;
        NcJSONObject params = new NcJSONObject();
        // Only the metadata goes in the body; the bucket name is passed to the factory separately.
        params.put("metadata", bucketMetadata);
        StorageRequest.addBucket(params, bucketName, session, getListener(callback, metaData)).execute(metaData);
    }

    void removeBucket(String bucketName, NcCallback callback, MetaData metaData) {
        String session = checkSession(callback, metaData);
        if (session == null) return;
        StorageRequest.removeBucket(bucketName, session, getListener(callback, metaData)).execute(metaData);
    }

    /**
     * Without a session the user is logged out and the callback gets INVALID_SESSION.
     */
    private String checkSession(NcCallback callback, MetaData metaData) {
        // Read afresh on every call, so a session changed between calls is picked up.
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            // metaData must be non-null, because its API domain is read before the logout.
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return null;
        }
        return session;
    }
}
