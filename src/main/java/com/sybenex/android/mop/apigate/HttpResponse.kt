/*
 * Holds a request's parsed data or error; non-null error means failure.
 */
package com.sybenex.android.mop.apigate

data class HttpResponse(
    var request: BaseHttpRequest?,
    var data: NcJSONObject?,
    var error: NcJSONObject?,
) {
    fun hasError(): Boolean {
        return error != null
    }
}
