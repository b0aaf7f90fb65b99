/*
 * Public entry points for the report APIs. Each one sets the API name and domain on the metadata,
 * wraps the callback for API logging, validates the required arguments, and hands off to
 * ReportManager with the wrapped callback. A failed validation returns before ReportManager is
 * called. report has the most checks: a target account, a list of report types and a context map
 * are required, while extraData is optional.
 */
package com.sybenex.android.mop

import com.sybenex.android.mop.internal.validate.NotEmptyValidator
import com.sybenex.android.mop.internal.validate.Validate
import org.json.JSONException

object NcReport {

    private const val TAG = "NcReport"

    @JvmStatic
    @JvmOverloads
    fun getReportForm(reportTypeId: String?, callback: NcCallback?, metaData: MetaData? = null) {
        var md = MetaData.get(metaData)
        md = md.setApiInfo(TAG, "getReportForm", NcDomain.NcReport_GetReportForm)
        val robust = ApiLogHelper.wrap(callback, md)

        val validate = Validate(robust, md)
        validate.addValidator(NotEmptyValidator("reportTypeId", reportTypeId))
        if (validate.isValid() == false) return

        ReportManager.getReportForm(reportTypeId!!, robust, md)
    }

    @JvmStatic
    @JvmOverloads
    fun uploadAttachmentFile(base64EncodedData: String?, callback: NcCallback?, metaData: MetaData? = null) {
        var md = MetaData.get(metaData)
        md = md.setApiInfo(TAG, "uploadAttachmentFile", NcDomain.NcReport_UploadAttachmentFile)
        val robust = ApiLogHelper.wrap(callback, md)

        val validate = Validate(robust, md)
        validate.addValidator(NotEmptyValidator("base64EncodedData", base64EncodedData))
        if (validate.isValid() == false) return

        ReportManager.uploadAttachmentFile(base64EncodedData!!, robust, md)
    }

    @JvmStatic
    @JvmOverloads
    @Throws(JSONException::class)
    fun report(targetGameAccountId: String?, reportTypeIds: List<String>?, contextMap: Map<String, Any>?, extraData: Map<String, Any>?, callback: NcCallback?, metaData: MetaData? = null) {
        var md = MetaData.get(metaData)
        md = md.setApiInfo(TAG, "report", NcDomain.NcReport_Report)
        val robust = ApiLogHelper.wrap(callback, md)

        val validate = Validate(robust, md)
        // extraData is only recorded for the log and is never validated, so it may reach
        // ReportManager as null.
        validate.setLog("extraData=%s", extraData)

        validate.addValidator(NotEmptyValidator("targetGameAccountId", targetGameAccountId))
        validate.addValidator(NotEmptyValidator("reportTypeIds", reportTypeIds))
        // orEmpty turns a null contextMap into an empty map, so the validator judges a null map
        // the same way as an empty one.
        validate.addValidator(NotEmptyValidator("contextMap", contextMap.orEmpty().toMutableMap()))
        if (validate.isValid() == false) return

        // contextMap is forwarded as the caller passed it, not as the copy made for validation.
        ReportManager.report(targetGameAccountId!!, reportTypeIds!!, contextMap!!, extraData, robust, md)
    }

    @JvmStatic
    @JvmOverloads
    fun getMyDailyReportLimits(countingKey: String?, callback: NcCallback?, metaData: MetaData? = null) {
        var md = MetaData.get(metaData)
        md = md.setApiInfo(TAG, "getMyDailyReportLimits", NcDomain.NcReport_GetMyDailyReportLimits)
        val robust = ApiLogHelper.wrap(callback, md)

        val validate = Validate(robust, md)
        validate.addValidator(NotEmptyValidator("countingKey", countingKey))
        if (validate.isValid() == false) return

        ReportManager.getMyDailyReportLimits(countingKey!!, robust, md)
    }
}
