/*
 * Pairs each supported region with its country code and the string resource shown when a country
 * is chosen.
 */
package com.sybenex.android.mop

enum class MultinationalCountryCodeType(
    val countryCode: String,
    val displayCountryName: Int
) {
    GLOBAL("ZZ", R.string.ncmop_login_select_country_global),
    NCT("TW", R.string.ncmop_login_select_country_tw),
    NCJ("JP", R.string.ncmop_login_select_country_jp);
}
