/*
 * Runs the argument validators for one SDK API call and reports the first failure through an
 * optional callback. isValid first starts API logging when the call is in the initialize domain or
 * logging is active for it, then writes a debug line when logging is enabled. It then rejects the
 * call if SDK initialization is required but missing, and only after that runs the validators in
 * insertion order. Validators and the setLog text feed both the debug line and the JSON log
 * parameters, so they must be set before isValid.
 */
package com.sybenex.android.mop.internal.validate

import com.sybenex.android.mop.ApiLogManager
import com.sybenex.android.mop.MetaData
import com.sybenex.android.mop.NcCallback
import com.sybenex.android.mop.NcDomain
import com.sybenex.android.mop.NcEnvironment
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.utils.LogUtils
import com.sybenex.android.mop.utils.NcResultBuilder
import org.json.JSONException
import org.json.JSONObject

class Validate(
    val callback: NcCallback?,
    val metaData: MetaData,
    private val sdkInitializationRequired: Boolean
) {

    constructor(callback: NcCallback, metaData: MetaData) :
            this(callback, metaData, true)

    /**
     * Without a callback, failures are reported only through the return value and warning logs.
     */
    constructor(metaData: MetaData, sdkInitializationRequired: Boolean) :
            this(null, metaData, sdkInitializationRequired)

    constructor(metaData: MetaData) :
            this(null, metaData, true)

    private var validatorList = mutableListOf<AbstractValidator<*>>()
    private var format: String? = null
    private var args: Array<out Any?>? = null

    fun addValidator(validator: AbstractValidator<*>): Boolean {
        return validatorList.add(validator)
    }

    /**
     * Null arguments are stored as the string "null", so they format and log as that text.
     */
    fun setLog(format: String, vararg paramArgs: Any?) {
        val arguments = mutableListOf<Any>()
        for (arg in paramArgs) {
            arguments.add(arg ?: "null")
        }
        this.format = format
        this.args = arguments.toTypedArray()
    }

    fun isValid(): Boolean {
        var isValid: String? = null

        // Logging starts before any check, so calls that later fail validation are still logged
        // with their parameters.
        if (metaData.apiDomain == NcDomain.NcScv_Initialize.code || ApiLogManager.get().isActive(metaData)) {
            ApiLogManager.get().start(getLogParams(), metaData)
        }

        if (NcEnvironment.get().currentEnableLog) {
            LogUtils.d(metaData.apiClass, getLog())
        }

        // Checked before the validators, so an uninitialized SDK reports NOT_INITIALIZED even when
        // the arguments are also invalid.
        if (sdkInitializationRequired && !NcPlatformSdk.isInitialized()) {
            val error = "The SDK has not been initialized, make sure to call NcPlatformSdk.initialize() first."
            LogUtils.w(metaData.apiClass, metaData.apiMethod + " Error : "+error)

            callback?.onCompleted(NcResultBuilder.buildError(metaData.apiDomain, NcError.Error.NOT_INITIALIZED, error))
            return false
        }

        // Only the first failing validator's message is kept, and later validators are not run.
        for ( validator in validatorList ) {
            if (!validator.isValid()) {
                isValid = validator.getDisplayErrorMessage()
                break
            }
        }

        val result = isValid == null
        if (!result) {
            LogUtils.w(metaData.apiClass, metaData.apiMethod + " Error : "+isValid)
            callback?.onCompleted(NcResultBuilder.buildError(metaData.apiDomain, NcError.Error.INVALID_PARAMETER, isValid))
        }
        return result
    }

    /**
     * Builds "method[a=1, b=x, extra]": each validator's name and display value, separated by ",
     * ", followed by the setLog text after another ", " when validators exist.
     */
    private fun getLog(): String {
        val sb = StringBuilder()
            .append(metaData.apiMethod)
            .append("[")

        val length = validatorList.size
        for (i in 0 until length) {
            val validator = validatorList[i]
            sb.append(validator.name).append("=").append(validator.getDisplayValue())

            if (i < length - 1) {
                sb.append(", ")
            }
        }
        var format = format
        if (!format.isNullOrEmpty()) {
            if (length > 0) sb.append(", ")
            try {
                val args = args
                if (null != args) {
                    val logMsg = String.format(format!!, *args)
                    sb.append(logMsg)
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "getLog() Exception", e)
            }
        }
        sb.append("]");
        return sb.toString()
    }

    private fun getLogParams(): JSONObject {
        val jsonParam = JSONObject()
        try {
            for (validator in validatorList) {
                jsonParam.put(validator.name, validator.getJsonValue())
            }

            val format = format
            val args = args
            if (!format.isNullOrEmpty() && null != args) {
                // Pairs format segments with arguments by position: for "id=%s, count=%d" with
                // args ("a", 3) the keys are "id" and "count", and any extra segments or arguments
                // are ignored.
                val names = format.split(",")
                var length = if (names.size < args.size) names.size else args.size

                for (i in 0 until length) {
                    val name = names[i].split("=")[0].trim()
                    val value = Utils.getJsonEscapedString(args[i])
                    // Arguments whose escaped value is null are left out of the JSON.
                    if( null != value )
                        jsonParam.put(name, value)
                }
            }
        } catch (e: JSONException) {
            LogUtils.e(metaData.apiClass, "JSONException", e)
        }
        return jsonParam
    }

    companion object {
        private val TAG = Validate::class.java.simpleName
    }

}
