/*
 * Runs the signed-in user's account and profile-image calls against the server, reading the
 * session, ids and names from NcPreference and reporting each outcome once through an optional
 * NcCallback. Every public entry point first checks for a stored session, then builds a request
 * whose listener turns the HTTP response into an NcResultBuilder success or error. Request errors
 * go to checkSessionError with a lambda that reports the error. Account info is fetched in two
 * steps: credentials first, then the country code, which are merged into one result. Uploading an
 * image is a chain of four steps: write the image to a temporary file, get an upload token, send
 * the file, register it permanently, then register its download URL as the profile image.
 */
package com.sybenex.android.mop

import android.text.TextUtils

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.apigate.requests.UserRequest
import com.sybenex.android.mop.utils.ImageUtils
import com.sybenex.android.mop.utils.LogUtils
import com.sybenex.android.mop.utils.NcResultBuilder

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object UserManager : BaseManager() {

    /**
     * Log tag taken from the object's simple class name.
     */
    val TAG = UserManager::class.java.simpleName

    private const val KEY_IMAGE_TYPE = "image_type"
    private const val KEY_IMAGE_KEY = "image_key"

    private const val KEY_DOWNLOAD_URL = "download_url"
    private const val KEY_FILE_LIST = "file_list"
    private const val KEY_TOKEN_ID = "token_id"

    /**
     * Image type sent by completeSendImage, where the image key is the download URL of the
     * uploaded file.
     */
    private const val VALUE_IMAGE_TYPE = "uri"

    // Account country code of account recently logged in
    @JvmStatic
    var accountCountry = ""

    /**
     * This id is the path target of the register and remove profile-image requests below.
     */
    @JvmStatic
    fun getGameAccountId(): String? {
        return NcPreference.getGameAccountId()
    }

    @JvmStatic
    fun getUserId(): String? {
        return NcPreference.getUserId()
    }

    /**
     * An empty session is answered with INVALID_SESSION here, whereas the profile methods below
     * call logoutInternalWithCallback instead. The country request is issued only after the
     * credentials request succeeds, and it reads the session from preferences again rather than
     * reusing the local value.
     */
    fun getAccountInfo(callback: NcCallback?, metaData: MetaData) {
        val session = NcPreference.getSession()
        if (TextUtils.isEmpty(session)) {
            callback?.onCompleted(NcResultBuilder.buildError(metaData.apiDomain, NcError.Error.INVALID_SESSION))
            return
        }

        UserRequest.getAccountInfo(session!!, object : BaseHttpRequest.Listener {
            override fun onResponse(credentialsResponse: HttpResponse) {
                // The credentials response is carried into the country listener so that both can
                // be merged once the second call finishes.
                UserRequest.getAccountCountry(
                    NcPreference.getSession(),
                    getAccountCountryListener(credentialsResponse, callback, metaData)
                ).execute(metaData)
            }

            override fun onError(response: HttpResponse) {
                checkSessionError(
                    response,
                    { errorResponse ->
                        callback?.onCompleted(NcResultBuilder.buildError(metaData.apiDomain, errorResponse))
                    }, metaData
                )
            }
        }).execute(metaData)
    }

    private fun getAccountCountryListener(
        credentialsResponse: HttpResponse,
        callback: NcCallback?,
        metaData: MetaData
    ): BaseHttpRequest.Listener {
        return object : BaseHttpRequest.Listener {
            override fun onResponse(countryResponse: HttpResponse) {
                // A missing data object gives null, and org.json optString gives an empty string
                // for an absent key, so countryCode ends up empty rather than null in both cases.
                var countryCode = countryResponse.data?.optString("country_code")
                countryCode = countryCode ?: ""

                try {
                    val credentialsResult = makeUserCredentialsResult(credentialsResponse.data, countryCode)
                    callback?.onCompleted(NcResultBuilder.buildSuccess(credentialsResult))
                } catch (e: Exception) {
                    try {
                        val credentialsResult = makeUserCredentialsResult(credentialsResponse.data, countryCode)
                        callback?.onCompleted(NcResultBuilder.buildSuccess(credentialsResult))
                    } catch (e2: JSONException) { // JSONException
                        // Only a JSONException from this inner attempt is caught; it is reported
                        // as INVALID_JSON_DATA.
                        LogUtils.e(TAG, "JSONException", e2)
                        callback?.onCompleted(
                            NcResultBuilder.buildError(
                                metaData.apiDomain,
                                NcError.Error.INVALID_JSON_DATA
                            )
                        )
                    }
                }
            }

            /**
             * A failed country lookup still reports success, using the credentials with an empty
             * country code.
             */
            override fun onError(response: HttpResponse) {
                try {
                    val credentialsResult = makeUserCredentialsResult(credentialsResponse.data, "")
                    callback?.onCompleted(NcResultBuilder.buildSuccess(credentialsResult))
                } catch (e: JSONException) { // JSONException
                    LogUtils.e(TAG, "JSONException", e)
                    callback?.onCompleted(
                        NcResultBuilder.buildError(
                            metaData.apiDomain,
                            NcError.Error.INVALID_JSON_DATA
                        )
                    )
                }
            }
        }
    }


    @Throws(JSONException::class)
    private fun makeUserCredentialsResult(responseData: NcJSONObject?, countryCode: String): NcJSONObject {
        LogUtils.d(TAG, "response.getData(): $responseData")

        // Absent data or an absent array gives an empty array, so the result then carries an empty
        // user_credentials list.
        val credentialsArray = responseData?.optJSONArray("user_credentials") ?: JSONArray()
        val newCredentialsArray = JSONArray()

        val count = credentialsArray.length()

        for (i in 0 until count) {
            val credentialJson = JSONObject().apply {
                // get throws JSONException when an entry lacks user_credential_code, and that
                // exception leaves this method through its @Throws declaration.
                put("user_credential_code", credentialsArray.getJSONObject(i).get("user_credential_code"))

                // optString returns an empty string for a missing name, so display_name is copied
                // only when it has a value.
                val displayName = credentialsArray.getJSONObject(i).optString("display_name")
                if (!TextUtils.isEmpty(displayName)) {
                    put("display_name", displayName)
                }
            }

            newCredentialsArray.put(credentialJson)
        }

        val result = NcJSONObject().apply {
            put("login_name", NcPreference.getLoginName())
            put("user_name", NcPreference.getUserName())
            put("country_code", countryCode)
            put("user_credentials", newCredentialsArray)
        }

        accountCountry = countryCode.lowercase(Locale.getDefault())
        return result
    }


    /**
     * Registers an image the caller already has a type and key for, without uploading anything.
     */
    fun setMyProfileImage(imageType: String, imageKey: String, extraData: Map<String, *>?,
                          callback: NcCallback?, meta: MetaData) {

        val session = NcPreference.getSession()
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        // Both fields are required; an empty value is rejected before any request is made.
        if (TextUtils.isEmpty(imageType) || TextUtils.isEmpty(imageKey)) {
            callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_PARAMETER))
            return
        }

        // Fill request data
        val requestData = NcJSONObject().apply {
            put(KEY_IMAGE_TYPE, imageType)
            put(KEY_IMAGE_KEY, imageKey)
            // Extra entries are put after the two image fields here, whereas completeSendImage
            // puts the image fields last.
            extraData?.takeIf { it.isNotEmpty() }?.forEach { entry ->
                put(entry.key, entry.value)
            }
        }

        UserRequest.registerGameProfileImage(
            requestData,
            getGameAccountId(),
            NcPreference.getSession(),
            object : BaseHttpRequest.Listener {
                override fun onResponse(response: HttpResponse) {
                    callback?.onCompleted(NcResultBuilder.buildSuccess(response.data))
                }

                override fun onError(response: HttpResponse) {
                    checkSessionError(
                        response,
                        { errorResponse ->
                            callback?.onCompleted(
                                NcResultBuilder.buildError(
                                    meta.apiDomain,
                                    errorResponse
                                )
                            )
                        }, meta
                    )
                }
            }).execute(meta)
    }

    /**
     * Reads another account's profile image with a direct GET request, authenticated by the
     * session as an NcAccessToken.
     */
    fun getProfileImage(gameAccountId: String, extraData: Map<String, *>?,
                        callback: NcCallback?, meta: MetaData) {
        val session = NcPreference.getSession()
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        if (TextUtils.isEmpty(gameAccountId)) {
            callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_PARAMETER))
            return
        }

        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession())
        // The game account id is placed into the path as given, without encoding.
        var url = String.format("/profileimage/v1.0/game_profile_images/%s", gameAccountId)

        // Extra data becomes a query string. For example, {size: s, lang: en us} gives
        // ".../game_profile_images/123?size=s&lang=en+us", because URLEncoder encodes a space as
        // "+". Pair order follows the map's key iteration.
        if (extraData?.isNotEmpty() == true) {
            val ext = StringBuilder(url).append("?")
            val iterator = extraData.keys.iterator()

            try {
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    // Empty keys are skipped; a null or empty value still writes "key=" with
                    // nothing after it.
                    if (!TextUtils.isEmpty(key)) {
                        ext.append(key).append("=")
                        val encodedValue = extraData[key]?.toString()
                        if (!TextUtils.isEmpty(encodedValue)) {
                            ext.append(URLEncoder.encode(encodedValue, "utf-8"))
                        }
                        // A separator is added only when another key follows.
                        if (iterator.hasNext()) {
                            ext.append("&")
                        }
                    }
                }
            } catch (e: UnsupportedEncodingException) {
                LogUtils.e(TAG, "UnsupportedEncodingException: ", e)
            }
            url = ext.toString()
        }

        val request = NcHttpRequest(NcHttpRequest.Method.GET, url, null, accessToken,
            object : BaseHttpRequest.Listener {
                override fun onResponse(response: HttpResponse) {
                    callback?.onCompleted(NcResultBuilder.buildSuccess(response.data))
                }

                override fun onError(response: HttpResponse) {
                    checkSessionError(response, {
                        response ->
                        callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, response))
                    }, meta)
                }
            })
        request.execute(meta)
    }

    /**
     * Lists the accounts tied to a game code, moving the server's array under the key "accounts".
     */
    internal fun getAccountsByGameCode(gameCode: String,
                                       callback: NcCallback?, meta: MetaData) {
        val session = NcPreference.getSession()
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        UserRequest.getAccountsByGameCode(gameCode, session!!, object : BaseHttpRequest.Listener {
            override fun onResponse(response: HttpResponse) {
                try {
                    val json = NcJSONObject().apply {
                        val responseData = response.data
                        // getJSONArray throws when the array is missing, which the catch below
                        // reports as INVALID_RESPONSE_DATA.
                        put("accounts", responseData?.getJSONArray(NcJSONObject.KEY_ARRAY))
                    }
                    LogUtils.d(TAG, "json : $json")

                    callback?.onCompleted(NcResultBuilder.buildSuccess(json))

                } catch (e: Exception) {
                    LogUtils.e(TAG, "Exception: ", e)
                    callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA))
                }
            }

            override fun onError(response: HttpResponse) {
                checkSessionError(
                    response,
                    { errorResponse ->
                        callback?.onCompleted(
                            NcResultBuilder.buildError(
                                meta.apiDomain,
                                errorResponse
                            )
                        )
                    }, meta
                )
            }
        }).execute(meta)
    }

    /**
     * Entry point of the upload chain; each later step runs only from the success branch of the
     * step before it.
     */
    @Throws(JSONException::class)
    internal fun uploadMyProfileImage(image: String, extraData: Map<String, *>?,
                                      callback: NcCallback?, meta: MetaData) {
        val session = NcPreference.getSession()
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        // A fixed file name in the app's files directory, so each upload writes to the same file.
        val uploadFile = File(NcPlatformSdk.getApplicationContext().filesDir, "temp_image.png")
        // A false return has already answered PROFILE_IMAGE_CHECK_IMAGE_ERROR.
        if (ImageUtils.convertImageToFile(image, uploadFile, callback, meta)) {
            getProfileImageToken(uploadFile, extraData, callback, meta)
        }
    }

    /**
     * Asks for an upload URL and token id in the "profileimage" bucket, then sends the file there.
     */
    @Throws(JSONException::class)
    private fun getProfileImageToken(uploadFile: File, extraData: Map<String, *>?,
                                     callback: NcCallback?, meta: MetaData) {
        // Fill image request data
        val imageRequestData = JSONObject().apply {
            put("bucket_name", "profileimage")
        }

        UserRequest.getProfileImageToken(imageRequestData, NcPreference.getSession(), object : BaseHttpRequest.Listener {
            override fun onResponse(response: HttpResponse) {
                // A response can reach onResponse and still carry an error, so it is checked
                // before any data is read.
                if (!response.hasError()) {
                    val uploadUrl = response.data?.optJSONObject("upload_info")?.optString("upload_url")
                    val tokenId = response.data?.optString(KEY_TOKEN_ID)

                    // Both values are needed: the URL for sending the file and the token id for
                    // registering it afterwards.
                    if (!TextUtils.isEmpty(uploadUrl) && !TextUtils.isEmpty(tokenId)) {
                        ImageUtils.sendImage(uploadUrl, uploadFile, "gif,jpg,jpeg,png,bmp",callback, meta, {
                            // Runs only after sendImage finishes its upload, and carries the token
                            // id forward to the next step.
                            registerPermanentFile(tokenId, extraData, callback, meta)
                        })
                    } else {
                        callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA))
                    }
                } else {
                    callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, response))
                }
            }

            override fun onError(response: HttpResponse) {
                checkSessionError(response, {
                    errorResponse ->
                    callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, errorResponse))
                }, meta)
            }
        }).execute(meta)
    }

    /**
     * Turns the uploaded file's token into a permanent file and reads the download URL that
     * completeSendImage registers.
     */
    private fun registerPermanentFile(tokenId: String?, extraData: Map<String, *>?,
                                      callback: NcCallback?, meta: MetaData) {
        val requestData = NcJSONObject().apply {
            put(KEY_TOKEN_ID, tokenId)
        }

        UserRequest.registerPermanentFile(requestData, NcPreference.getSession(), object : BaseHttpRequest.Listener {
            override fun onResponse(response: HttpResponse) {
                if (!response.hasError()) {
                    val fileList = response.data?.optJSONArray(KEY_FILE_LIST)

                    // A missing or empty file list is reported as INVALID_RESPONSE_DATA.
                    if (fileList != null && fileList.length() > 0) {
                        try {
                            // Only the first entry of the file list is used.
                            val downloadUrl = fileList.getJSONObject(0).optString(KEY_DOWNLOAD_URL)

                            if (TextUtils.isEmpty(downloadUrl)) {
                                callback?.onCompleted(
                                    NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA)
                                )
                            } else {
                                completeSendImage(downloadUrl, extraData, callback, meta)
                            }
                        } catch (e: JSONException) {
                            LogUtils.e(TAG, "Exception : ", e)
                            callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_JSON_DATA))
                        }
                    } else {
                        callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA))
                    }
                } else {
                    callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, response))
                }
            }

            override fun onError(response: HttpResponse) {
                checkSessionError(response, {
                    errorResponse ->
                    callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, errorResponse))
                }, meta)
            }
        }).execute(meta)
    }

    /**
     * Final step of the upload chain; the caller's extra data becomes the request body before the
     * image type and download URL are added.
     */
    @Throws(JSONException::class)
    private fun completeSendImage(downloadUrl: String, extraData: Map<String, *>?,
                                  callback: NcCallback?, meta: MetaData) {

        // The image fields are put after the extra entries, so they are what the request carries
        // for those two keys.
        val requestData = Utils.mapToJson(extraData).apply {
            put(KEY_IMAGE_TYPE, VALUE_IMAGE_TYPE)
            put(KEY_IMAGE_KEY, downloadUrl)
        }

        UserRequest.registerGameProfileImage(requestData, getGameAccountId(), NcPreference.getSession(),
            object : BaseHttpRequest.Listener {
                override fun onResponse(response: HttpResponse) {
                    callback?.onCompleted(NcResultBuilder.buildSuccess(response.data))
                }

                override fun onError(response: HttpResponse) {
                    checkSessionError(response, { errorResponse ->
                            callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, errorResponse))
                        }, meta)
                }
            }).execute(meta)
    }


    /**
     * Removes the current account's profile image, sending the extra data as the request body.
     */
    internal fun removeMyProfileImage(extraData: Map<String, *>?, callback: NcCallback?, meta: MetaData) {
        val session = NcPreference.getSession()
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        val requestData = Utils.mapToJson(extraData)
        LogUtils.d(TAG, "params: $requestData")

        UserRequest.removeGameProfileImage(requestData, getGameAccountId(), session!!,
            object : BaseHttpRequest.Listener {
                override fun onResponse(response: HttpResponse) {
                    // Success carries no data; the response body is not passed on.
                    callback?.onCompleted(NcResultBuilder.buildSuccess())
                }

                override fun onError(response: HttpResponse) {
                    checkSessionError(response, { errorResponse ->
                            callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, errorResponse))
                        }, meta)
                }
            }).execute(meta)
    }


    /**
     * Fetches the signed-in user's profile and passes the response data to the callback unchanged.
     */
    internal fun getMyProfile(callback: NcCallback?, meta: MetaData) {
        val session = NcPreference.getSession()
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        UserRequest.getMyProfile(session!!, object : BaseHttpRequest.Listener {
                override fun onResponse(response: HttpResponse) {
                    callback?.onCompleted(NcResultBuilder.buildSuccess(response.data))
                }

                override fun onError(response: HttpResponse) {
                    checkSessionError(response, { errorResponse ->
                        callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, errorResponse))
                    }, meta)
                }
            }).execute(meta)
    }
}
