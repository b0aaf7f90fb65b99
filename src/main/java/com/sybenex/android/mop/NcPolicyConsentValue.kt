/*
 * Maps integer consent codes to enum values. toPolicyConsentValue returns the first entry whose
 * status matches, so 1 gives YES and 0 gives NO; any other code, such as 5, gives UNKNOWN.
 */
package com.sybenex.android.mop

enum class NcPolicyConsentValue(val status: Int) {
    YES(NcPolicyStatus.STATUS_CONSENT),
    NO(NcPolicyStatus.STATUS_NOT_CONSENT),
    UNKNOWN(2);
    companion object{
        fun toPolicyConsentValue(consentValue: Int): NcPolicyConsentValue {
            for (value in values()) {
                if (value.status == consentValue) {
                    return value
                }
            }
            return UNKNOWN
        }
    }
}
