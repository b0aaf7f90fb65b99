/*
 * Maps a language tag onto a fixed set of supported tags, falling back to English, and turns a
 * supported tag into a Locale. Matching is exact and case-sensitive, so "en-us" counts as
 * unsupported.
 */
package com.sybenex.android.mop.utils

import java.util.Locale

object LanguageUtils {
    private val supportedLanguageList: Array<String> = arrayOf(
            "en-US",
            "ja-JP",
            "ko-KR",
            "zh-CN",
            "zh-TW",
            "ru-RU",
            "id-ID",
            "th-TH",
            "tr-TR",
            "it-IT",
            "de-DE",
            "es-ES",
            "pt-BR",
            "ar-AE",
            "vi-VN",
            "pl-PL",
            "fr-FR",
            "es-MX"
    )

    @JvmStatic
    fun getSupportedLanguage(languageCode: String): String {
        return if (!supportedLanguageList.contains(languageCode)) {
            "en-US"
        } else {
            languageCode
        }
    }

    @JvmStatic
    fun getLocaleFromSupportedLanguage(languageCode: String): Locale {
        return if (supportedLanguageList.contains(languageCode)) {
            when (languageCode) {
                "zh-CN" -> Locale.SIMPLIFIED_CHINESE
                "zh-TW" -> Locale.TRADITIONAL_CHINESE
                "es-MX" -> Locale("es", "MX")
                else -> Locale(languageCode.substring(0, 2), "")
            }
        } else {
            Locale.ENGLISH
        }
    }
}
