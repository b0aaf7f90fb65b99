/*
 * Builds storage requests for buckets and the objects inside them, each authenticated by a
 * SESSION-type NcAccessToken. Two general builders take the HTTP method as an argument and format
 * the names into the path. The add, update and remove methods only choose that method, and the
 * removals pass null params so no body is given. @JvmStatic lets Java callers use these as static
 * methods on StorageRequest.
 */
package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.NcJSONObject
import kotlin.jvm.JvmStatic

internal object StorageRequest {
    /**
     * Names are inserted as given through %s, so bucket "logs" and object "a.json" give
     * /storage/v1.0/buckets/logs/objects/a.json. A null name appears as the text null.
     */
    @JvmStatic fun modifyBucketObject(
            params: NcJSONObject?,
            bucketName: String?,
            objectName: String?,
            session: String?,
            listener: BaseHttpRequest.Listener,
            httpMethod: Int
    ): NcHttpRequest {
        val path = String.format("/storage/v1.0/buckets/%s/objects/%s", bucketName, objectName)
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(httpMethod, path, params, accessToken, 33, listener)
    }

    /**
     * This is the bucket-level form of modifyBucketObject: the path stops at the bucket name, and
     * the same extra value 33 is passed to NcHttpRequest.
     */
    @JvmStatic fun modifyBucket(
            params: NcJSONObject?,
            bucketName: String?,
            session: String?,
            listener: BaseHttpRequest.Listener,
            httpMethod: Int
    ): NcHttpRequest {
        val path = String.format("/storage/v1.0/buckets/%s", bucketName)
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(httpMethod, path, params, accessToken, 33, listener)
    }

    @JvmStatic fun addBucketObject(
            params: NcJSONObject?,
            bucketName: String?,
            objectName: String?,
            session: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        return modifyBucketObject(params, bucketName, objectName, session, listener, NcHttpRequest.Method.POST)
    }

    @JvmStatic fun updateBucketObject(
            params: NcJSONObject?,
            bucketName: String?,
            objectName: String?,
            session: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        return modifyBucketObject(params, bucketName, objectName, session, listener, NcHttpRequest.Method.PUT)
    }

    @JvmStatic fun removeBucketObject(
            bucketName: String?,
            objectName: String?,
            session: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        return modifyBucketObject(null, bucketName, objectName, session, listener, NcHttpRequest.Method.DELETE)
    }

    @JvmStatic fun addBucket(
            params: NcJSONObject?,
            bucketName: String?,
            session: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        return modifyBucket(params, bucketName, session, listener, NcHttpRequest.Method.POST)
    }

    @JvmStatic fun removeBucket(
            bucketName: String?,
            session: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        return modifyBucket(null, bucketName, session, listener, NcHttpRequest.Method.DELETE)
    }
}
