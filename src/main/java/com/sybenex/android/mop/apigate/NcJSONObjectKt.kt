/*
 * Extension turning any JSONObject into an NcJSONObject by reparsing its text.
 */
@file:JvmName("NcJSONObjectKt")

package com.sybenex.android.mop.apigate

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONObject.toNcJsonObject(): NcJSONObject = NcJSONObject.toNcJsonObject(this)
