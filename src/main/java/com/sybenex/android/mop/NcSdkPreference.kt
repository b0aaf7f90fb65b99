/*
 * Synchronous wrappers around SdkPreferenceManager for marketing info. Each one sets the API info
 * on the metadata and validates through Validate(md, true). On failure it returns false or null.
 * Otherwise it ends the API log with the manager's result and returns that result. No callback is
 * involved, so ApiLogManager is ended directly here instead of through a wrapped callback.
 */
package com.sybenex.android.mop

import com.sybenex.android.mop.internal.validate.NotNullValidator
import com.sybenex.android.mop.internal.validate.Validate
import org.json.JSONException

object NcSdkPreference {

    private const val TAG = "NcSdkPreference"

    @JvmStatic
    @JvmOverloads
    @Throws(JSONException::class)
    fun setMarketingInfo(marketingInfo: Map<String, String>?, metaData: MetaData? = null): Boolean {
        var md = MetaData.get(metaData)
        md = md.setApiInfo(TAG, "setMarketingInfo", NcDomain.NcSdkPreference_SetMarketingInfo)
        val validate = Validate(md, true)
        validate.addValidator(NotNullValidator("marketingInfo", marketingInfo))
        if (validate.isValid() == false) return false

        // The map is passed on as given only after the NotNullValidator check has passed.
        val ret = SdkPreferenceManager.setMarketingInfo(marketingInfo!!)
        ApiLogManager.get().end(ret, md)
        return ret
    }

    @JvmStatic
    @JvmOverloads
    fun  clearMarketingInfo(metaData: MetaData? = null): Boolean {
        var md = MetaData.get(metaData)
        md = md.setApiInfo(TAG, "clearMarketingInfo", NcDomain.NcSdkPreference_ClearMarketingInfo)
        val validate = Validate(md, true)
        // No validators are added, so the result depends only on the checks Validate makes on its
        // own.
        if (validate.isValid() == false) return false

        val ret = SdkPreferenceManager.clearMarketingInfo()
        ApiLogManager.get().end(ret, md)
        return ret
    }

    @JvmStatic
    @JvmOverloads
    @Throws(JSONException::class)
    fun  getMarketingInfo(metaData: MetaData? = null): Map<String, String>? {
        var md = MetaData.get(metaData)
        md = md.setApiInfo(TAG, "getMarketingInfo", NcDomain.NcSdkPreference_GetMarketingInfo)
        val validate = Validate(md, true)
        // On a failed check the caller gets null, and this method writes no end entry to the API
        // log.
        if (validate.isValid() == false) return null

        val ret = SdkPreferenceManager.getMarketingInfo()
        ApiLogManager.get().end(ret, md)
        return ret
    }
}
