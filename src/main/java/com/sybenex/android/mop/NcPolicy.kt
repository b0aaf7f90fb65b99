/*
 * Public entry points for policy checks and consent. Each one sets the API name and domain on the
 * metadata, wraps the callback for API logging, and validates its arguments, returning early if
 * they fail. It then hands the wrapped callback to PolicyManager. showConsent also returns early
 * while its domain is busy and passes on a callback wrapped for releasing the busy state.
 */
package com.sybenex.android.mop

import android.app.Activity
import com.sybenex.android.mop.internal.validate.NotEmptyValidator
import com.sybenex.android.mop.internal.validate.NotNullValidator
import com.sybenex.android.mop.internal.validate.Validate

object NcPolicy {

    private const val TAG = "NcPolicy"

    @JvmStatic
    @JvmOverloads
    fun checkRequired(type: String?, callback: NcCallback?, metaData: MetaData? = null) {
        var md = MetaData.get(metaData)
        md = md.setApiInfo(TAG, "checkRequired", NcDomain.NcPolicy_CheckRequired)
        val robust = ApiLogHelper.wrap(callback, md)

        val validate = Validate(robust, md)
        validate.addValidator(NotEmptyValidator("type", type))
        // On failed validation the method returns without calling PolicyManager; Validate already
        // holds the wrapped callback and metadata.
        if (validate.isValid() == false) return

        PolicyManager.checkRequired(type!!, robust, md)
    }

    @JvmStatic
    @JvmOverloads
    fun showConsent(activity: Activity?, type: String?, forced: Boolean, callback: NcCallback?, metaData: MetaData? = null) {
        var md = MetaData.get(metaData)
        md = md.setApiInfo(TAG, "showConsent",  NcDomain.NcPolicy_ShowConsent)
        val robust = ApiLogHelper.wrap(callback, md)

        val validate = Validate(robust, md)
        validate.addValidator(NotNullValidator("activity", activity))
        validate.addValidator(NotEmptyValidator("type", type))
        if (validate.isValid() == false) return

        // The domain is rebuilt from the name stored in md, so the busy check uses the domain that
        // setApiInfo just set.
        val isBusy = Utils.checkApiStatusBusy(NcDomain.valueOf(md.apiDomain), robust)
        if (isBusy) return
        // PolicyManager gets r instead of robust, so its completion passes through the
        // busy-release wrapper.
        val r = Utils.wrapForReleaseApiStatusBusy(NcDomain.valueOf(md.apiDomain), robust)

        PolicyManager.showConsent(activity!!, type!!, forced, r, md)
    }

    @JvmStatic
    @JvmOverloads
    fun getConsentStatus(type: String?, callback: NcCallback?, metaData: MetaData? = null) {
        var md = MetaData.get(metaData)
        md = md.setApiInfo(TAG, "getConsentStatus", NcDomain.NcPolicy_GetConsentStatus)
        val robust = ApiLogHelper.wrap(callback, md)

        val validate = Validate(robust, md)
        validate.addValidator(NotEmptyValidator("type", type))
        if (validate.isValid() == false) return

        PolicyManager.getConsentStatus(type!!, robust, md)
    }
}
