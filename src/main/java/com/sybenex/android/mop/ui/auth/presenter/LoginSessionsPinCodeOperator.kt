/*
 * Abstract Operator base that holds the account-merging presenter for its subclasses to use.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.internal.Operator

internal abstract class LoginSessionsPinCodeOperator(
    protected val presenter: ShowPinCodeForAccountMergingPresenter
) : Operator()
