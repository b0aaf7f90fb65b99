/*
 * Integer consent codes: 1 means consented and 0 means not consented.
 */
package com.sybenex.android.mop

object NcPolicyStatus {

    const val STATUS_CONSENT: Int = 1
    const val STATUS_NOT_CONSENT: Int = 0
}
