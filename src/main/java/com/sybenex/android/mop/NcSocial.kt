/*
 * Exposes a static entry point that requests a Facebook OAuth client code. It tags the call's
 * MetaData with API info, wraps the callback for API logging, checks that the activity is non-null
 * and only then hands off to SocialManager.
 */
package com.sybenex.android.mop

import android.app.Activity
import com.sybenex.android.mop.internal.validate.NotNullValidator
import com.sybenex.android.mop.internal.validate.Validate

object NcSocial {
    private val TAG: String = NcSocial::class.java.simpleName

    /**
     * 페이스북 인증코드 값을 요청한다.
     * @param activity 액티비티 발신자
     * @param callback 콜백
     * @param metaData MetaData 객체
     */
    @JvmStatic
    @JvmOverloads
    fun getFacebookOAuthClientCode(activity: Activity?, callback: NcCallback?, metaData: MetaData? = null) {
        val metaData = MetaData.get(metaData).setApiInfo(
        TAG, "getFacebookOAuthClientCode", NcDomain.NcSocial_GetFacebookOAuthClientCode)
        var callback = ApiLogHelper.wrap(callback, metaData)

        val validate =
            Validate(callback, metaData).run {
                addValidator(NotNullValidator("activity", activity))
                isValid()
            }

        if (!validate) return

        // Reached only when isValid() returned true for the activity validator, which is what the
        // !! relies on.
        SocialManager.getFacebookOAuthClientCode(activity!!, callback, metaData)
    }
}
