/*
 * Callback that receives an operation's result, plus optional custom JSON data that defaults to
 * null.
 */
package com.sybenex.android.mop

import com.sybenex.android.mop.apigate.NcJSONObject

interface NcCustomDataCallback {
    fun onCompleted(result: NcResult, customData : NcJSONObject? = null)
}
