/*
 * Answers three policy questions through NcCallback: whether a policy type is required at the
 * device's location, what the user's consent is (showing a consent screen when needed), and what
 * consent is stored. Each public method first maps the type string to NcPolicyType and reports
 * INVALID_PARAMETER for UNKNOWN before doing anything else. checkRequired chains a geolocation
 * lookup into a PolicyRequest and searches the response tags with containsType. showConsent
 * registers the POLICY_CONSENT_CALLBACK before it may add ShowPolicyConsentFragment.
 * getConsentStatus reads only the stored GDPR mode.
 */
package com.sybenex.android.mop

import android.app.Activity

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.apigate.requests.PolicyRequest
import com.sybenex.android.mop.internal.InternalCallback
import com.sybenex.android.mop.internal.InternalCallbackHelper
import com.sybenex.android.mop.utils.NcResultBuilder

import org.json.JSONArray

internal object PolicyManager : BaseManager() {
    /**
     * Keys of the success JSON: required holds a Boolean from checkRequired, and status holds an
     * Int from the two consent methods.
     */
    const val KEY_REQUIRED = "required"
    const val KEY_STATUS = "status"

    fun checkRequired(type: String, callback: NcCallback, meta: MetaData) {
        val type = NcPolicyType.toPolicyType(type)
        if (type == NcPolicyType.UNKNOWN) {
            callback.onCompleted(
                NcResultBuilder.buildError(
                    meta.apiDomain,
                    NcError.Error.INVALID_PARAMETER
                )
            )
            return
        }

        // The policy request needs the geolocation string, so it runs only inside the lookup's
        // callback; a failed lookup ends the call with the lookup's own error.
        ExtraManager.get().getGeoLocation({ result ->
            if (result.isSucceed) {
                PolicyRequest.checkRequired(
                    result.data.optString("geolocation"),
                    object : BaseHttpRequest.Listener {
                        override fun onResponse(response: HttpResponse) {
                            val json = NcJSONObject()
                            // A missing response body, or a body without a tags array, yields
                            // required = false rather than an error.
                            json.put(
                                KEY_REQUIRED,
                                response.data?.optJSONArray("tags")?.containsType(type.type)
                                    ?: false
                            )
                            callback.onCompleted(NcResultBuilder.buildSuccess(json))
                        }

                        override fun onError(response: HttpResponse) {
                            // The error passed to the caller is whatever response
                            // checkSessionError hands back, wrapped with the API domain.
                            checkSessionError(response, { errorResponse ->
                                callback.onCompleted(
                                    NcResultBuilder.buildError(
                                        meta.apiDomain,
                                        errorResponse
                                    )
                                )
                            }, meta)
                        }
                    }).execute(meta)
            } else {
                callback.onCompleted(
                    NcResultBuilder.buildError(result.error)
                )
            }
        }, meta)
    }

    fun showConsent(activity: Activity, type: String, forced: Boolean, callback: NcCallback, meta: MetaData) {
        val type = NcPolicyType.toPolicyType(type)
        if (type == NcPolicyType.UNKNOWN) {
            callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_PARAMETER))
            return
        }

        val url = NcEnvironment.get().getPolicyUrl(type.type)
        // A null or empty URL ends the call with NOT_SET_SERVER_URL before any fragment or
        // callback is created.
        if (url.isNullOrEmpty()) {
            callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.NOT_SET_SERVER_URL))
            return
        }

        val fragment = ShowPolicyConsentFragment.newInstance(type, url)
        // Expected arguments: datas[0] is the success flag, datas[1] is the Int status on success,
        // and datas[2] is the NcResult on failure. The callback is registered even when the stored
        // value is returned below without showing the fragment.
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.POLICY_CONSENT_CALLBACK, object : InternalCallback {
            override fun callback(vararg datas: Any?): Any? {
                if (!datas.isNullOrEmpty()) {
                    if (datas[0] as? Boolean == true) {
                        if (datas.size > 1) {
                            val json = NcJSONObject()
                            // A status that is not an Int is reported as 0.
                            json.put(KEY_STATUS, datas[1] as? Int ?: 0)
                            callback.onCompleted(NcResultBuilder.buildSuccess(json))
                        }
                    } else {
                        if (datas.size > 2) {
                            setCallbackBuildError(meta.apiDomain, datas[2] as NcResult, callback)
                        }
                    }
                }
                return null
            }
        })

        // The screen is shown when forced is set or the stored mode still equals UNKNOWN's status.
        // Otherwise the answer comes from the stored mode without any UI: stored YES gives status
        // 1, and any other value gives 0.
        if (forced || NcPreference.getGdprConsentMode() == NcPolicyConsentValue.UNKNOWN.status) {
            activity.fragmentManager.beginTransaction().add(fragment, this::class.java.simpleName).commitAllowingStateLoss()
        } else {
            val value = NcPolicyConsentValue.toPolicyConsentValue(NcPreference.getGdprConsentMode())
            val json = NcJSONObject()
            json.put(KEY_STATUS, if (value == NcPolicyConsentValue.YES) 1 else 0)
            callback.onCompleted(NcResultBuilder.buildSuccess(json))
        }
    }

    /**
     * 보유한 GDPR 정보를 반환한다.
     * [NcPolicyType] 을 추가하는 경우 해당 메서드에도 로직을 적용하도록 한다.
     * @param type GDPR 정책 타입
     * @param callback 콜백 객체
     * @param meta [MetaData] 객체
     */
    fun getConsentStatus(type: String, callback: NcCallback, meta: MetaData) {
        val type = NcPolicyType.toPolicyType(type)
        if (type == NcPolicyType.UNKNOWN) {
            callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_PARAMETER))
            return
        }

        // Only GDPR has a stored consent, so every other known type reports status 0.
        val consent = when (type) {
            NcPolicyType.GDPR -> {
                NcPolicyConsentValue.toPolicyConsentValue(
                    NcPreference.getGdprConsentMode()) == NcPolicyConsentValue.YES

            }

            else -> false
        }

        val json = NcJSONObject()
        json.put(KEY_STATUS, if (consent) 1 else 0)
        callback.onCompleted(NcResultBuilder.buildSuccess(json))
    }

    /**
     * [JSONArray] 에 [String]가 포함되어 있는지 확인한다.
     * @param value 찾을 값
     * @return 존재 여부
     */
    private fun JSONArray.containsType(value: String): Boolean {
        // Linear scan comparing each element's string by equality; an empty array returns false.
        for (i in 0 until this.length()) {
            if (this.getString(i) == value) {
                return true
            }
        }
        return false
    }
}
