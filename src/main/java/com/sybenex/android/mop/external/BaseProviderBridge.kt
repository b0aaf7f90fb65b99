/*
 * Base for external login provider bridges: subclasses implement login and logout and may report
 * success through Callback.
 */
package com.sybenex.android.mop.external

import android.app.Activity
import android.os.Bundle

import com.sybenex.android.mop.Utils

abstract class BaseProviderBridge {

    /**
     * Clears cookies under four spellings of the domain: bare, with a leading dot, and both of
     * these with an https scheme.
     */
    protected fun clearCookies(domain: String) {
        Utils.clearCookiesForDomain(domain)
        Utils.clearCookiesForDomain(".${domain}")
        Utils.clearCookiesForDomain("https://${domain}")
        Utils.clearCookiesForDomain("https://.${domain}")
    }

    protected abstract fun login(activity: Activity, bundle: Bundle)

    protected abstract fun logout()

    interface Callback {

        fun onCompleted(status : Boolean)
    }
}
