/*
 * Shows one-button notice dialogs for a failed login or for missing Google Play services. Both go
 * through one private helper, which reads its strings from the SDK's application context but
 * attaches the dialog to the caller's context.
 */
package com.sybenex.android.mop.utils

import android.app.AlertDialog
import android.content.Context

import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.NcPlatformSdk

object DialogUtils {

    @JvmStatic
    @JvmOverloads
    fun showLoginFailView(context: Context?, errorCode: Int, httpStatus: Int = 0) {
        // A null auth text gives an empty message instead of an error. Java callers get an
        // overload where httpStatus defaults to 0.
        val authText = ErrorMessageUtils.getAuthText(errorCode, httpStatus)
        showSimpleView(context,
        ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_notice"),
        authText ?: "")
    }

    @JvmStatic
    fun showGooglePlayServicesNotAvailableView(context: Context?, errorCode: Int) {
        showSimpleView(context,
        ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_notice"),
        ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_google_play_services_not_available_message",
        NcError.getDisplayError(errorCode))
        )
    }

    private fun showSimpleView(context: Context?, title: String, message: String) {
        // With a null context, no dialog is shown and nothing is reported.
        context?.let {
            AlertDialog.Builder(context).apply {
                setTitle(title)
                setMessage(message)
                // A null listener means the confirm button only closes the dialog.
                setPositiveButton(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_confirm"), null)
            }.show()
        }
    }
}
