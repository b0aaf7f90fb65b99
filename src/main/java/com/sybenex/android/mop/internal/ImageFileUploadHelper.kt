/*
 * Validates an image, given either as a File or as a content Uri, against an allowed extension
 * list and a byte limit, then uploads it as multipart or by MIME type. Callers build it with one
 * of the two public constructors and call checkBeforeImageFileUpload. Only after that returns OK
 * may they call sendImageFile, which throws otherwise. The check fills in whichever of file or
 * fileUri is missing, along with the filename and resultBeforeFileUpload, and the send methods
 * then read these.
 */
package com.sybenex.android.mop.internal

import android.net.Uri
import android.text.TextUtils
import com.sybenex.android.mop.MetaData
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.MimeTypeClient
import com.sybenex.android.mop.apigate.MultiPartClient
import com.sybenex.android.mop.utils.LogUtils
import java.io.File
import java.util.LinkedHashMap
import java.util.Locale

internal class ImageFileUploadHelper private constructor(
    private val size: String,
    val extensions: String,
    uploadUrl: String?
) {

    companion object {
        private const val TAG = "ImageFileUploadHelper"
        const val ERR_URI_IS_NULL: Short = -1
        const val ERR_FILE_PATH_IS_NULL: Short = -2
        const val ERR_FILE_IS_NULL: Short = -3
        const val ERR_FILE_NOT_EXIST: Short = -4
        const val ERR_INVALID_EXTENSION: Short = -5
        const val ERR_OVER_FILE_SIZE: Short = -6
        const val ERR_NOT_CHECK_BEFORE_FILE_UPLOAD: Short = -7
        const val OK: Short = 0
    }

    private var isFileInstance = false
    private var file: File? = null
    private var fileUri: Uri? = null
    private var filename: String? = null
    private var uploadUrl = ""
    /**
     * Only a passing check sets this to OK, and a failing check does not write it, so a failed
     * first check still blocks sendImageFile.
     */
    private var resultBeforeFileUpload = ERR_NOT_CHECK_BEFORE_FILE_UPLOAD

    constructor(fileUri: Uri?, size: String, extensions: String, uploadUrl: String?) : this(
        size,
        extensions,
        uploadUrl
    ) {
        isFileInstance = false
        this.fileUri = fileUri
    }

    constructor(file: File, size: String, extensions: String, uploadUrl: String?) : this(
        size,
        extensions,
        uploadUrl
    ) {
        isFileInstance = true
        this.file = file
    }


    /**
     * The init block runs with the primary constructor, before the body of either secondary
     * constructor, and stores a null uploadUrl as an empty string.
     */
    init {
        this.uploadUrl = uploadUrl ?: ""
    }

    fun checkBeforeImageFileUpload(): Short {

        if (isFileInstance) {
            this.fileUri = Uri.fromFile(file)
            if (fileUri == null) {
                LogUtils.w(TAG, "Uri is null")
                return ERR_URI_IS_NULL
            }
        } else {
            if (fileUri == null) {
                LogUtils.w(TAG, "Uri is null")
                return ERR_URI_IS_NULL
            }
            // A content Uri is resolved to a filesystem path so that the existence, extension and
            // size checks can work on a File.
            val path = Utils.getRealPathFromUri(NcPlatformSdk.getApplicationContext(), fileUri)
            if (TextUtils.isEmpty(path)) {
                LogUtils.w(TAG, "File path is null or empty")
                return ERR_FILE_PATH_IS_NULL
            }

            file = File(path)
        }

        if (file == null) {
            LogUtils.w(TAG, "File is null")
            return ERR_FILE_IS_NULL
        }

        if (!file!!.exists()) {
            LogUtils.w(TAG, "File is not exist")
            return ERR_FILE_NOT_EXIST
        }

        filename = file?.name
        LogUtils.d(
            TAG,
            "File Info[name=${file?.name}, size=${file?.length()}byte, mime_type=${
                Utils.getMimeType(
                    file?.name
                )
            }]"
        )

        // Entries are split on commas without trimming and matched case-insensitively as suffixes
        // of the name, so extensions jpg,png accepts photo.JPG, while an empty list accepts
        // nothing and yields ERR_INVALID_EXTENSION.
        val allowExtensions = if (!TextUtils.isEmpty(extensions)) {
            extensions.split(",").toTypedArray()
        } else {
            arrayOf()
        }

        var isAllowed = false

        for (ext in allowExtensions) {
            if (file?.name?.lowercase(Locale.getDefault())?.endsWith(ext.lowercase(Locale.getDefault())) == true) {
                isAllowed = true
                break
            }
        }

        if (!isAllowed) {
            return ERR_INVALID_EXTENSION
        }
        val fileSize = getFileSize()
        // The limit is inclusive: with size 1048576, a file of exactly 1048576 bytes passes and
        // one of 1048577 bytes returns ERR_OVER_FILE_SIZE.
        if ((file?.length() ?: 0L) > fileSize) {
            return ERR_OVER_FILE_SIZE
        }
        resultBeforeFileUpload = OK
        return OK
    }

    fun getFileSize(): Long {
        // The size string is parsed on every call, and a non-numeric size throws
        // NumberFormatException.
        return size.toLong()
    }

    @Throws(Exception::class)
    fun sendImageFile(responseHandler: MultiPartClient.IResponseHandler) {
        if (resultBeforeFileUpload != OK) throw Exception("Make sure to perform a check before sending the file. ($resultBeforeFileUpload)")
        val fileInfo = LinkedHashMap<String, Uri?>()
        fileInfo["attachment"] = fileUri

        val params = LinkedHashMap<String, String?>()
        params["json"] = "true"
        params["attachment_filename"] = filename

        // The json and attachment_filename entries go into the URL through Utils.addParameterToUrl
        // and are also passed as multipart params, with the file sent under the attachment field.
        val url = Utils.addParameterToUrl(uploadUrl, params)
        MultiPartClient.executeMultiPartRequest(url, null, params, fileInfo, responseHandler)
    }

    fun sendMimeTypeImageFile(
        responseHandler: MimeTypeClient.IResponseHandler,
        metadata: MetaData?
    ) {

        // This path does not consult resultBeforeFileUpload, and for a Uri instance file is set
        // only once checkBeforeImageFileUpload has resolved it, so before that file is null and
        // getMimeType receives a null name.
        val url = uploadUrl
        val size = size
        val mimeType = Utils.getMimeType(file?.name)
        val filePath = file
        MimeTypeClient.executeMimeTypeRequest(url, size, mimeType, filePath, responseHandler, metadata)
    }
}
