/*
 * Abstract base pairing request parameters with a listener-reporting process step.
 */
package com.sybenex.android.mop.apigate

internal abstract class HttpRequestTask(
    val params: NcJSONObject,
) {
    protected abstract fun process(listener: BaseHttpRequest.Listener);
}
