/*
 * Maps policy type strings to enum values, ignoring case. For example, "GDPR" gives GDPR, and any
 * string that does not match gives UNKNOWN.
 */
package com.sybenex.android.mop

enum class NcPolicyType(val type: String) {
    GDPR("gdpr"),
    UNKNOWN("unknown");

    companion object {
        fun toPolicyType(type: String): NcPolicyType {
            for (value in values()) {
                if (value.type == type.lowercase()) {
                    return value
                }
            }
            return UNKNOWN
        }
    }
}
