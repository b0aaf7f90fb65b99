/*
 * Mutable record of one saved account that SimpleLoginListViewAdapter renders as one row.
 */
package com.sybenex.android.mop.internal

internal data class SimpleLoginListViewItem(
    var userId: String? = null,
    var loginType: String? = null,
    var accountType: Int = 0,
    var memo: String? = null,
    var displayName: String? = null,
    var isOnline: Boolean = false
)
