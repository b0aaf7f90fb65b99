/*
 * Shares a link or an image through the system chooser and reports the outcome to the
 * SHARE_CONTENT callback in InternalCallbackHelper. onCreate reads the share type and payload from
 * the arguments and hands them to shareLink or shareImage, and both launch a chooser through
 * resultLauncherForContent. The launcher's result decides the outcome: RESULT_OK fires the
 * callback with two true values and finishes, while any other code leaves isFinished false so that
 * onDestroy reports a user cancellation instead.
 */
package com.sybenex.android.mop.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.sybenex.android.mop.BaseNcFragment
import com.sybenex.android.mop.extensions.logd

internal class ContentSharingFragment : BaseNcFragment() {
    companion object {
        private const val TAG = "ContentSharingFragment"

        const val BUNDLE_KEY_TYPE = "type"
        const val BUNDLE_KEY_TITLE = "title"
        const val BUNDLE_KEY_MESSAGE = "message"
        const val BUNDLE_KEY_LINK_URL = "link_url"
        const val BUNDLE_KEY_IMAGE_PATH = "image_path"
        const val BUNDLE_VALUE_TYPE_LINK = "type_link"
        const val BUNDLE_VALUE_TYPE_IMAGE = "type_image"
    }

    /**
     * registerForActivityResult has to be called before the fragment is started, so the launcher
     * is created as a property at construction rather than inside the share methods that launch
     * it.
     */
    private val resultLauncherForContent: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        logd(
            TAG,
            "resultLauncherForShareContent resultCode: ${result.resultCode}, data: ${result.data}"
        )
        if (result.resultCode != Activity.RESULT_OK) {
            finish()
            // Keep the fragment unfinished so onDestroy reports the cancellation
            isFinished = false
            return@registerForActivityResult
        }

        logd(TAG, "onActivityResult RESULT_OK: REQUEST_CODE_SHARE_CONTENT")
        InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.SHARE_CONTENT, true, true)
        finish()
    }

    override fun getLayoutResId(): Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments throw IllegalStateException, while missing string entries fall back to
        // empty strings or null below.
        val args = checkNotNull(arguments) { "arguments is null" }
        val type = args.getString(BUNDLE_KEY_TYPE)
        val imagePath = args.getString(BUNDLE_KEY_IMAGE_PATH) ?: ""
        val linkUrl = args.getString(BUNDLE_KEY_LINK_URL) ?: ""

        logd(TAG, "type: $type")

        // A type that matches neither constant launches nothing, and then the only report comes
        // from onDestroy, which reports a cancellation unless isFinished is true.
        if (type == BUNDLE_VALUE_TYPE_LINK) {
            val message = args.getString(BUNDLE_KEY_MESSAGE)
            val title = args.getString(BUNDLE_KEY_TITLE)
            shareLink(message ?: "", linkUrl, title)
        } else if (type == BUNDLE_VALUE_TYPE_IMAGE) {
            val message = args.getString(BUNDLE_KEY_MESSAGE)
            shareImage(imagePath, message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinished) return
        InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.SHARE_CONTENT)
    }

    private fun shareLink(message: String, urlString: String, title: String?) {
        val sendContent = Intent(Intent.ACTION_SEND)
        // The text is the message, a newline, then the URL, and a null message becomes empty, so
        // message Hi and URL u give Hi\nu, while no message gives \nu.
        sendContent.putExtra(Intent.EXTRA_TEXT, "$message\n${urlString}")
        title?.let {
            sendContent.putExtra(Intent.EXTRA_TITLE, it)
        }
        sendContent.type = "text/plain"
        val intent = Intent.createChooser(sendContent, null)
        resultLauncherForContent.launch(intent)
    }

    private fun shareImage(path: String, str: String?) {
        // The path string is parsed directly as a Uri and sent as EXTRA_STREAM, without going
        // through Uri.fromFile.
        val uri = Uri.parse(path)
        val share = Intent().apply {
            this.type = "image/*"
            this.action = Intent.ACTION_SEND
            this.putExtra(Intent.EXTRA_STREAM, uri)
        }
        str?.let {
            share.putExtra(Intent.EXTRA_TEXT, it)
        }

        val intent = Intent.createChooser(share, null)
        resultLauncherForContent.launch(intent)
    }

}
