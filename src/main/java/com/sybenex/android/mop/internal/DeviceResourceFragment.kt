/*
 * Runs one pick-or-capture round trip per fragment. onCreate reads the type argument and launches
 * the matching system activity. The result lambda then turns the returned image into a Base64
 * string or an error. Every outcome goes to the GET_DEVICE_RESOURCE callback through
 * InternalCallbackHelper, and finish() after each answer marks the fragment done. That mark is
 * what lets onDestroy tell an answered round trip from one that was left without an answer.
 */
package com.sybenex.android.mop.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.sybenex.android.mop.BaseNcFragment
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.utils.LogUtils
import java.io.ByteArrayOutputStream

/**
 * Picks an image from the gallery (type 1000) or takes one with the camera (type 1001) and answers
 * GET_DEVICE_RESOURCE with (true, Base64 image) or (false, error code, message). The image is
 * scaled to fit image_size (when above 0) and encoded as image_format (png, jpeg or jpg; png when
 * missing). Leaving without a picture answers USER_CANCELED from onDestroy.
 */
internal class DeviceResourceFragment : BaseNcFragment() {
    companion object {
        private const val TAG = "DeviceResourceFragment"

        const val BUNDLE_KEY_TYPE = "type"
        const val BUNDLE_KEY_IMAGE_SIZE = "image_size"
        const val BUNDLE_KEY_IMAGE_FORMAT = "image_format"
        const val TYPE_GALLERY = 1000
        const val TYPE_CAMERA = 1001
    }

    /**
     * Set in onCreate and read again in the result lambda to choose where the bitmap comes from; 0
     * when the argument is missing.
     */
    private var type = 0

    /**
     * Registered as a property initializer, before the fragment is created.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode != Activity.RESULT_OK) {
            finish()
            // Keep the fragment unfinished so onDestroy reports the cancellation
            isFinished = false
            return@registerForActivityResult
        }

        val bitmap = when (type) {
            // The capture intent carries no output URI, so the camera returns its picture as a
            // Bitmap extra under "data"; anything else in that extra yields null.
            TYPE_CAMERA -> result.data?.extras?.get("data") as? Bitmap
            else -> result.data?.data?.let { decode(it) }
        }
        // Covers a missing result intent, a missing URI or extra, and a stream that could not be
        // decoded.
        if (bitmap == null) {
            answerError(NcError.Error.PROFILE_IMAGE_CHECK_IMAGE_ERROR, "The image could not be read.")
            return@registerForActivityResult
        }

        val args = arguments
        // A missing image_size reads as 0 and skips scaling; a missing image_format reaches encode
        // as null and gives PNG.
        val encoded = encode(scale(bitmap, args?.getInt(BUNDLE_KEY_IMAGE_SIZE) ?: 0), args?.getString(BUNDLE_KEY_IMAGE_FORMAT))
        InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, true, encoded)
        finish()
    }

    override fun getLayoutResId(): Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An unknown or missing type falls to the else branch below and answers INVALID_PARAMETER
        // without launching anything.
        type = arguments?.getInt(BUNDLE_KEY_TYPE) ?: 0
        LogUtils.d(TAG, "type: $type")

        val intent = when (type) {
            TYPE_GALLERY -> Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*")
            TYPE_CAMERA -> Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            else -> null
        }
        if (intent == null) {
            answerError(NcError.Error.INVALID_PARAMETER, "Unknown device resource type: $type")
            return
        }

        try {
            resultLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            answerError(NcError.Error.NOT_SUPPORTED_FEATURE, "No application handles this device resource type.")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A finished round trip has already answered, so only an unanswered one reports
        // USER_CANCELED here.
        if (isFinished) return
        InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE)
    }

    private fun answerError(error: NcError.Error, message: String) {
        InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, false, error.errorCode, message)
        finish()
    }

    private fun decode(uri: Uri): Bitmap? {
        return try {
            // A null stream or an undecodable image both give null, which the result lambda turns
            // into PROFILE_IMAGE_CHECK_IMAGE_ERROR.
            activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            LogUtils.e(TAG, "decode Exception : ", e)
            null
        }
    }

    /**
     * The longer side is brought down to imageSize; smaller images and imageSize 0 stay as they are.
     */
    private fun scale(bitmap: Bitmap, imageSize: Int): Bitmap {
        val longer = maxOf(bitmap.width, bitmap.height)
        if (imageSize <= 0 || longer <= imageSize) {
            return bitmap
        }
        // For 4000x3000 and imageSize 1000 the ratio is 0.25, giving 1000x750. maxOf(1, ...) stops
        // a very thin side from rounding to 0, as 10000x5 at imageSize 100 would.
        val ratio = imageSize.toFloat() / longer
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * ratio).toInt()), maxOf(1, (bitmap.height * ratio).toInt()), true)
    }

    private fun encode(bitmap: Bitmap, imageFormat: String?): String {
        // The match ignores case, so "JPG" gives JPEG, while any other value, such as "webp",
        // gives PNG.
        val format = when (imageFormat?.lowercase()) {
            "jpeg", "jpg" -> Bitmap.CompressFormat.JPEG
            else -> Bitmap.CompressFormat.PNG
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(format, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
