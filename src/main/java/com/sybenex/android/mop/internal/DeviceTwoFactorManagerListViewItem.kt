package com.sybenex.android.mop.internal

import java.util.Date

/**
 * One registered device of the two-factor device manager. alias is the device description.
 */
internal class DeviceTwoFactorManagerListViewItem(
    val registered: Date?,
    val alias: String?,
    val inUse: Boolean,
    val deviceId: String?
)
