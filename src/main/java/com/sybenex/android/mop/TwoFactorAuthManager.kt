/*
 * Runs the two-factor calls for the signed-in user. Each public function first checks for a stored
 * session; with none it logs out and answers the callback. Otherwise it sends one
 * TwoFactorAuthRequest carrying the session and a listener built from the callback.
 * showDeviceManager goes further: it loads the device list, shows a dialog fragment and routes the
 * fragment's events to delete, rename and reload requests, whose answers go back into the fragment
 * rather than to the caller.
 */
package com.sybenex.android.mop

import android.app.Activity
import android.os.Build
import android.text.TextUtils
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.requests.TwoFactorAuthRequest
import com.sybenex.android.mop.utils.NcResultBuilder
import org.json.JSONArray

/**
 * Two-factor authentication of NcTwoFactorAuth. This device is identified by its device auth id
 * (NcUtil.getDeviceAuthDidInternal, made once and stored).
 */
internal object TwoFactorAuthManager : BaseManager() {

    private val TAG = TwoFactorAuthManager::class.java.simpleName

    fun getActiveStatus(callback: NcCallback?, meta: MetaData) {
        val session = NcPreference.getSession()
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        TwoFactorAuthRequest.getActiveStatus(session, getListener(callback, meta)).execute(meta)
    }

    fun authenticate(targetAppId: String?, callback: NcCallback?, meta: MetaData) {
        val session = NcPreference.getSession()
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        // targetAppId is passed on unchanged, null included, next to this device's auth id.
        TwoFactorAuthRequest.authenticate(targetAppId, NcUtil.getDeviceAuthDidInternal(), session, getListener(callback, meta)).execute(meta)
    }

    /**
     * Registers this device under its model name (renamed later in the device manager); answers
     * the registered device {device_id, registered, description}.
     */
    fun showRegister(activity: Activity, callback: NcCallback?, meta: MetaData) {
        val session = NcPreference.getSession()
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        // The model name is sent as the device's initial name.
        TwoFactorAuthRequest.registerDevice(NcUtil.getDeviceAuthDidInternal(), Build.MODEL, session, getListener(callback, meta)).execute(meta)
    }

    /**
     * Shows the registered devices. Delete and rename go to the server, then the list is
     * reloaded; confirm ends with success and cancel with USER_CANCELED.
     */
    fun showDeviceManager(activity: Activity, callback: NcCallback?, meta: MetaData) {
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        // On an error the caller gets that result and no dialog is shown.
        getDevices(meta) { result ->
            if (result.hasError()) {
                callback?.onCompleted(result)
                return@getDevices
            }

            // A missing limit reads as 0 and missing devices as an empty array, so the fragment
            // always gets a list.
            val fragment = DeviceTwoFactorManagerDialogFragment.newInstance(
                result.data.optInt("limit"), result.data.optJSONArray("devices") ?: JSONArray(),
                NcUtil.getDeviceAuthDidInternal(), meta
            )

            // The session is read again at each event, so requests from an open dialog use
            // whatever session is stored at that moment.
            fragment.setOnEventHandler { eventType, param ->
                when (eventType) {
                    // param[0] is passed as the device argument for removal; the result goes to
                    // the fragment, not the caller.
                    DeviceTwoFactorManagerDialogFragment.EVENT_TYPE_DELETE_DEVICE_BUTTON_CLICKED ->
                        TwoFactorAuthRequest.removeDevice(param[0], NcPreference.getSession(),
                            subDialogListener(fragment, DeviceTwoFactorManagerDialogFragment.DIALOG_TYPE_DELETE_DEVICE, meta)).execute(meta)

                    // param[0] and param[1] are passed to renameDevice in that order.
                    DeviceTwoFactorManagerDialogFragment.EVENT_TYPE_RENAME_DEVICE_BUTTON_CLICKED ->
                        TwoFactorAuthRequest.renameDevice(param[0], param[1], NcPreference.getSession(),
                            subDialogListener(fragment, DeviceTwoFactorManagerDialogFragment.DIALOG_TYPE_RENAME_DEVICE, meta)).execute(meta)

                    // Only the device list is refilled; the limit keeps the value from the first
                    // load.
                    DeviceTwoFactorManagerDialogFragment.EVENT_TYPE_REFRESH_LIST ->
                        getDevices(meta) { refreshed ->
                            if (refreshed.hasError()) {
                                fragment.handleError(refreshed)
                            } else {
                                fragment.fillRegisteredDeviceData(refreshed.data.optJSONArray("devices"))
                                fragment.refreshAllItems()
                            }
                        }

                    // Confirm and cancel both answer the caller: success here, USER_CANCELED for
                    // cancel.
                    DeviceTwoFactorManagerDialogFragment.EVENT_TYPE_CONFIRM_BUTTON_CLICKED ->
                        callback?.onCompleted(NcResultBuilder.buildSuccess())

                    DeviceTwoFactorManagerDialogFragment.EVENT_TYPE_CANCEL ->
                        callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.USER_CANCELED))
                }
            }

            // Added through the platform fragment manager; commitAllowingStateLoss lets the dialog
            // be added even after the activity has saved its state, where a plain commit throws.
            activity.fragmentManager.beginTransaction()
                .add(fragment, DeviceTwoFactorManagerDialogFragment.DIALOG_FRAGMENT_KEY_TWO_FACTOR_MANAGER)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Reads the stored session at call time; unlike the public functions, it does not check it
     * first.
     */
    private fun getDevices(meta: MetaData, callback: NcCallback) {
        TwoFactorAuthRequest.getDevices(NcPreference.getSession(), getListener(callback, meta)).execute(meta)
    }

    /**
     * Closes the delete / rename dialog on success, which makes the fragment ask for a refresh.
     */
    private fun subDialogListener(fragment: DeviceTwoFactorManagerDialogFragment, dialogType: Int, meta: MetaData): BaseHttpRequest.Listener {
        // Errors go to the fragment's error handling; the caller's callback never sees delete or
        // rename results.
        return getListener({ result ->
            if (result.hasError()) {
                fragment.handleError(result)
            } else {
                fragment.dismissSubDialog(dialogType)
            }
        }, meta)
    }
}
