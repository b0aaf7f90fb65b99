/*
 * Shrinks a Base64-encoded image and saves it as a PNG file, and uploads an image file, reporting
 * each failure to an optional NcCallback as an error built by NcResultBuilder. convertImageToFile
 * decodes twice: first only the bounds, which calculateInSampleSize turns into a sample factor,
 * then the real bitmap at that factor. sendImage runs the upload helper's pre-check and only sends
 * when it returns 0. After the upload answers, success or network error, the image file is
 * deleted, so callers must not expect it to remain.
 */
package com.sybenex.android.mop.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Base64
import com.sybenex.android.mop.MetaData
import com.sybenex.android.mop.NcCallback
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.apigate.MimeTypeClient
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.internal.ImageFileUploadHelper
import com.android.volley.VolleyError
import org.json.JSONException
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

object ImageUtils {
    private val TAG = ImageUtils::class.java.simpleName

    /**
     * Target passed to calculateInSampleSize by convertImageToFile; the decoded image ends up near
     * this size but is not capped by it, because the ratios are rounded.
     */
    private const val IMAGE_SIZE_MAX = 1024
    private const val IMAGE_SIZE_MIN = 8

    @JvmStatic
    fun calculateInSampleSize(options: BitmapFactory.Options, maxSize: Int): Int {
        // A maxSize below IMAGE_SIZE_MIN returns 1, which means no downsampling.
        if (maxSize < IMAGE_SIZE_MIN) {
            return 1
        }

        // These are only filled after a decode with inJustDecodeBounds set, so this method must
        // run after such a decode.
        val width = options.outWidth
        val height = options.outHeight
        LogUtils.d(TAG, "image width=$width, height=$height")

        var inSampleSize = 1
        if (height >= maxSize || width > maxSize) {
            val heightRatio = (height / (maxSize.toFloat())).roundToInt()
            val widthRatio = (width / (maxSize.toFloat())).roundToInt()

            // The larger of the two rounded ratios wins: 3000x2000 with maxSize 1024 gives
            // heightRatio round(1.95)=2 and widthRatio round(2.93)=3, so the result is 3. Rounding
            // can also give 1, as for 1100x900 (ratios 1 and 1).
            inSampleSize = if (heightRatio < widthRatio) { widthRatio } else { heightRatio }
        }

        LogUtils.d(TAG, "calculateInSampleSize: $inSampleSize")
        return inSampleSize
    }

    /**
     * Returns true once the PNG is written; on any exception it logs, reports
     * PROFILE_IMAGE_CHECK_IMAGE_ERROR to the callback if there is one, and returns false. Invalid
     * Base64 throws from the decode and ends here.
     */
    fun convertImageToFile(image: String, file: File, callback: NcCallback?, meta: MetaData): Boolean {
        return try {
            val decodedString = Base64.decode(image, Base64.DEFAULT)

            val options = BitmapFactory.Options()
            // A bounds-only decode reads width and height without allocating pixels, so the sample
            // size is known before the full image is loaded.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size, options)

            options.inSampleSize = calculateInSampleSize(options, IMAGE_SIZE_MAX)
            options.inJustDecodeBounds = false

            // If this decode yields null, the compress call below throws and the catch reports the
            // error.
            val bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size, options)
            // Any old file is removed and recreated, so the output holds only this PNG.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            FileOutputStream(file).use { out ->
                bm.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "Exception in photoCallback: %s", e)
            callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.PROFILE_IMAGE_CHECK_IMAGE_ERROR))
            false
        }
    }

    /**
     * sendSuccessListener receives the whole raw response body, not just the fileId, and runs only
     * when that body carries a non-empty fileId.
     */
    fun sendImage(uploadUrl: String?, imageFile: File, extensions: String, callback: NcCallback?, meta: MetaData, sendSuccessListener: (String?) -> Unit) {
        val helper = ImageFileUploadHelper(imageFile, imageFile.length().toString(), extensions, uploadUrl)

        val errorMessage: String
        val uploadCheckCode = helper.checkBeforeImageFileUpload()
        // Every nonzero check code stops the upload; only codes with a branch of their own get a
        // message, and any other code is reported with an empty one.
        val isCheckingError = when (uploadCheckCode.toInt()) {
            -1 -> { //에러 이미지 정보
                errorMessage = "error uri is null"
                true
            }
            -2, -3, -4 -> {
                errorMessage = "error file is null"
                true
            }
            -5 -> { //사용 불가한 확장자
                errorMessage = String.format("error invalid extension %s", helper.extensions)
                true
            }
            -6 -> { //파일 용량 초과
                errorMessage = String.format("error over file size %d", (helper.getFileSize() / 1024) * 1024)
                true
            }
            0 -> { //에러 없는 상태
                errorMessage = ""
                false
            }
            else -> {
                errorMessage = ""
                true
            }
        }

        if (isCheckingError) {
            LogUtils.e(TAG, errorMessage)
            callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.PROFILE_IMAGE_CHECK_IMAGE_ERROR, errorMessage))
            return
        }

        helper.sendMimeTypeImageFile(object : MimeTypeClient.IResponseHandler {
            override fun onResponse(response: String?) {
                // The file is deleted before the body is checked, so it is gone even when the
                // answer is rejected.
                if (imageFile.exists()) {
                    imageFile.delete()
                }

                LogUtils.d(TAG, "file upload : $response")

                val fileId = try {
                    // A null body is parsed as empty text.
                    NcJSONObject(response ?: "").optString("fileId", "")
                } catch (e: JSONException) {
                    "" // an answer that is not JSON has no fileId either
                }
                if (!TextUtils.isEmpty(fileId)) {
                    sendSuccessListener.invoke(response)
                } else {
                    callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA))
                }
            }

            override fun onErrorResponse(volleyError: VolleyError?) {
                if (imageFile.exists()) {
                    imageFile.delete()
                }
                LogUtils.e(TAG, "Volley Error : ${volleyError?.message}")
                // The Volley message may be null and is passed on as it stands.
                callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.NETWORK_ERROR, volleyError?.message))
            }
        }, meta)
    }

}
