/*
 * Requests the runtime permissions named in its arguments and delivers one NcResult through the
 * REQUEST_PERMISSIONS callback of InternalCallbackHelper, then calls finish(). onStart reads the
 * names, swaps the NOTIFICATIONS alias for POST_NOTIFICATIONS, and below API 33 leaves that
 * permission out of the request but reports it as granted. The system answer comes back through
 * onRequestPermissionsResult and buildSuccess, which writes one detail entry per permission.
 * Missing arguments give INVALID_PARAMETER, a destroy before any result gives USER_CANCELED, and
 * isCallbackExecuted lets only the first result through.
 */
package com.sybenex.android.mop.internal

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.sybenex.android.mop.BaseNcFragment
import com.sybenex.android.mop.NcDomain
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.NcResult
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.utils.NcResultBuilder
import org.json.JSONArray

class RequestPermissionFragment : BaseNcFragment() {
    companion object {
        /**
         * Key for the String array of permission names read in onStart.
         */
        const val EXTRA_KEY_PERMISSIONS = "extra_key_permissions"

        /**
         * Accepted in the input in place of Manifest.permission.POST_NOTIFICATIONS and echoed back
         * in the result.
         */
        const val NOTIFICATIONS = "NOTIFICATIONS"

        private const val REQUEST_PERMISSIONS = 0

        private val errorDomain = NcDomain.NcPlatformSdk_CheckRuntimePermissions.code

        @JvmStatic
        fun buildSuccessLowerApi23(): NcResult {
            return NcJSONObject().run {
                put("is_granted_all", true)
                NcResultBuilder.buildSuccess(this)
            }
        }

        @JvmStatic
        fun buildSuccessAllGrantedPermission(permissions: Array<String>): NcResult {
            val root = NcJSONObject()
            val result = JSONArray()
            permissions.forEach {
                NcJSONObject().run {
                    put("permission", it)
                    put("is_granted", true)
                    put("is_checked_never_ask_again", false)
                    result.put(this)
                }
            }
            root.put("is_granted_all", true)
            root.put("details", result)
            return NcResultBuilder.buildSuccess(root)
        }
    }

    private val inputPermissions = mutableListOf<String>()

    private var hasPostNotification = false

    private var isCallbackExecuted = false

    override fun getLayoutResId(): Int = -1

    override fun onStart() {
        super.onStart()
        // Cleared on each start, so a restarted fragment does not append the argument names a
        // second time.
        inputPermissions.clear()

        val params = arguments ?: return callbackInvalidParameterError()
        val permissions = params.getStringArray(EXTRA_KEY_PERMISSIONS) ?: return callbackInvalidParameterError()

        inputPermissions.addAll(permissions)

        val requestPermissions = convertApiPermissions(inputPermissions)
        // Below API 33 (TIRAMISU) POST_NOTIFICATIONS is dropped from the request and
        // hasPostNotification makes buildSuccess append it as granted. Example: [NOTIFICATIONS,
        // CAMERA] on API 30 requests only [CAMERA].
        var pendingRequestPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            requestPermissions.contains(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            hasPostNotification = true
            requestPermissions.filter { it != Manifest.permission.POST_NOTIFICATIONS }
        } else {
            requestPermissions
        }

        if (pendingRequestPermissions.isNotEmpty()) {
            // Without an attached activity nothing can be requested, so the result is
            // INVALID_PARAMETER.
            val activity = activity ?: return callbackInvalidParameterError()
            ActivityCompat.requestPermissions(
                activity,
                pendingRequestPermissions.toTypedArray(),
                REQUEST_PERMISSIONS
            )
        } else {
            // grantResults has one entry here, so buildSuccess succeeds only when
            // requestPermissions holds exactly one name; an empty input list gives
            // INVALID_RESPONSE_DATA.
            executeCallback(buildSuccess(requestPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        }
    }

    private fun callbackInvalidParameterError() {
        executeCallback(NcResultBuilder.buildError(errorDomain, NcError.Error.INVALID_PARAMETER))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Uses the names the system returns rather than the input, so detail entries follow
            // this order. An interrupted request can return empty arrays, which buildSuccess turns
            // into INVALID_RESPONSE_DATA.
            REQUEST_PERMISSIONS -> executeCallback(buildSuccess(permissions.toMutableList(), grantResults))
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun convertApiPermissions(permissions: List<String>): List<String> {
        val params = permissions.toMutableList()
        // Only the first NOTIFICATIONS is replaced, in place, by the platform name.
        // For example, [NOTIFICATIONS, CAMERA] becomes [POST_NOTIFICATIONS, CAMERA].
        val notificationIndex = params.indexOf(NOTIFICATIONS)
        if (notificationIndex >= 0) {
            params[notificationIndex] = Manifest.permission.POST_NOTIFICATIONS
        }
        return params
    }

    private fun executeCallback(ncResult: NcResult) {
        // Whichever of the result, an error or onDestroy comes first is the only value delivered.
        if (isCallbackExecuted) return
        isCallbackExecuted = true
        InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS)?.callback(ncResult)
        finish()
    }

    private fun buildSuccess(apiPermissions: List<String>, grantResults: IntArray): NcResult {
        // Names and grant results must be non-empty and of equal size, because entries are paired
        // by index.
        if (apiPermissions.isNotEmpty() && grantResults.isNotEmpty() && apiPermissions.size == grantResults.size) {
            val result = JSONArray()

            var isGrantAll = true
            apiPermissions.forEachIndexed { index, permission ->
                val hasPermission = PackageManager.PERMISSION_GRANTED == grantResults[index]
                NcJSONObject().run {
                    // The alias is reported only when the input has NOTIFICATIONS at the same
                    // index. The conversion keeps the alias at its input index, so both
                    // [CAMERA, NOTIFICATIONS] and [NOTIFICATIONS, CAMERA] report NOTIFICATIONS.
                    val returnNotificationPermission = if (permission == Manifest.permission.POST_NOTIFICATIONS &&
                        inputPermissions.getOrNull(index) == NOTIFICATIONS
                    ) {
                        NOTIFICATIONS
                    } else {
                        permission
                    }
                    put("permission", returnNotificationPermission)
                    put("is_granted", hasPermission)
                    if (!hasPermission) {
                        isGrantAll = false
                        // True when the system would show no rationale for a denied permission;
                        // with no activity attached checkShowRequestPermissionRationale returns
                        // true.
                        put("is_checked_never_ask_again", checkShowRequestPermissionRationale(permission))
                    } else {
                        put("is_checked_never_ask_again", false)
                    }
                    result.put(this)
                }
            }

            // Set only below API 33. The dropped notification permission is added last, under the
            // alias if the input used it, so [NOTIFICATIONS, CAMERA] gives CAMERA, then
            // NOTIFICATIONS as granted.
            if (hasPostNotification) {
                NcJSONObject().run {
                    put(
                        "permission",
                        if (inputPermissions.contains(NOTIFICATIONS)) {
                            NOTIFICATIONS
                        } else {
                            Manifest.permission.POST_NOTIFICATIONS
                        }
                    )
                    put("is_granted", true)
                    put("is_checked_never_ask_again", false)
                    result.put(this)
                }
            }

            return NcJSONObject().run {
                // False if any returned permission was denied; the appended notification entry
                // never changes it.
                put("is_granted_all", isGrantAll)
                put("details", result)
                NcResultBuilder.buildSuccess(this)
            }
        }

        return NcResultBuilder.buildError(errorDomain, NcError.Error.INVALID_RESPONSE_DATA)
    }

    private fun checkShowRequestPermissionRationale(permission: String): Boolean {
        return activity?.let {
            // Negated, so a permission for which a rationale would be shown reports false.
            !ActivityCompat.shouldShowRequestPermissionRationale(it, permission)
        } ?: true
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs on every destroy, including the one after finish() in executeCallback. The
        // callback receives USER_CANCELED only when no result has been sent yet.
        executeCallback(NcResultBuilder.buildError(errorDomain, NcError.Error.USER_CANCELED))
    }
}
