/*
 * Keeps marketing key-value pairs in NcPreference as a single JSON string. It reads that string
 * back into a map and merges new pairs into it before saving.
 */
package com.sybenex.android.mop

import org.json.JSONObject

object SdkPreferenceManager : BaseManager() {

    private val TAG = SdkPreferenceManager::class.java.simpleName

    internal fun setMarketingInfo(marketingInfo: Map<String, String>): Boolean {
        val currentMap = getMarketingInfoMap()
        // In a map plus, the incoming values win. An empty value then drops the key: stored {a=1}
        // plus {a="", b=2} saves {b=2}.
        val mergedMap = currentMap + marketingInfo
        val resultMap = LinkedHashMap<String, String>()

        mergedMap.forEach { (key, value) ->
            if (!value.isNullOrEmpty()) {
                resultMap[key] = value
            }
        }

        NcPreference.putMarketingInfo(resultMap)
        return true
    }

    internal fun clearMarketingInfo(): Boolean {
        NcPreference.removeMarketingInfo()
        return true
    }

    internal fun getMarketingInfo(): Map<String, String> {
        return getMarketingInfoMap()
    }

    private fun getMarketingInfoMap(): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        val jsonString: String = NcPreference.getMarketingInfo()

        // When nothing is stored, the empty string is not parsed and an empty map is returned.
        if (jsonString.isNotEmpty()) {
            val jsonObject = JSONObject(jsonString)
            jsonObject.keys().forEach { key ->
                result[key] = jsonObject.get(key) as String
            }
        }

        return result
    }
}
