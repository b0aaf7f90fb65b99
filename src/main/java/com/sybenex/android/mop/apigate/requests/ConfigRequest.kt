package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcEnvironment
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.NcUtil
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.utils.LogUtils

import kotlin.jvm.JvmStatic

import org.json.JSONException

/**
 * 앱 구성 정보 요청 관련 클래스
 *
 */
internal object ConfigRequest {
    /**
     * Used as the log tag when building the maintenance request body fails.
     */
    private val TAG: String = ConfigRequest::class.java.simpleName
    /**
     * Sent as platform_type in both maintenance requests.
     */
    private const val PLATFORM_TYPE = 1

    /**
     * 앱 정책 키 요청
     *
     * @param appConfigType 설치할 게임 버전 타입
     * @param listener 요청 완료 후 수행 작업을 위한 인터페이스
     * @return 요청 가능한 [NcHttpRequest] 인스턴스
     */
    @Deprecated(
        "appConfigType을 int로 받는 경우는 legacy에 해당하므로 getConfiguration 제거 때 함께 제거 되어야 함",
            ReplaceWith("getPolicyKey(String, BaseHttpRequest.Listener)")
    )
    /**
     * Legacy overload: it sends the type as the numeric "app_config_type", while the String
     * overload sends "app_config_type_key". Both reach the same /app/key path.
     */
    @JvmStatic
    fun getPolicyKey(appConfigType: Int, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // Both values go into the query string because this is a GET with no body.
        val params = mutableMapOf<String, String>().apply {
            put("app_id", NcPlatformSdk.getAppIdInternal())
            put("app_config_type", appConfigType.toString())
        }
        val uri = Utils.addParameterToUrl("/MobileAppConfigSdk/app/key", params)
        val httpRequest = NcHttpRequest(
            0, // GET
            uri,
            null,
            NcAccessToken(NcAccessToken.Type.APP, null),
            listener
        )
        // Every request in this object is sent to the configuration server. Without this call the
        // request keeps the host NcHttpRequest would otherwise use.
        httpRequest.host = NcEnvironment.get().configurationServerUrl
        return httpRequest
    }

    @Deprecated(
        "appConfigType을 int로 받는 경우는 legacy에 해당하므로 getConfiguration 제거 때 함께 제거 되어야 함",
        ReplaceWith("loadConfiguration(String, String?, BaseHttpRequest.Listener)")
    )
    /**
     * 앱 정책 정보 요청
     *
     * @param appConfigType 설치할 게임 버전 타입
     * @param appVersion 게임 버전
     * @param listener 요청 완료 후 수행 작업을 위한 인터페이스
     * @return 요청 가능한 [NcHttpRequest] 인스턴스
     */
    @JvmStatic
    fun getConfiguration(
            appConfigType: Int,
            appVersion: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        // Same query as loadConfiguration except for the key name: app_config_type here,
        // app_config_type_key there.
        val params = mutableMapOf<String, String>().apply {
            put("app_id", NcPlatformSdk.getAppIdInternal())
            put("app_config_type", appConfigType.toString())
            // Both null and "" take the fallback, so app_version is always present in the query.
            put("app_version", if (appVersion.isNullOrEmpty()) NcPlatformSdk.getAppVersionInternal() else appVersion)
        }

        val uri = Utils.addParameterToUrl("/MobileAppConfigSdk/app/policy", params)
        val httpRequest = NcHttpRequest(
            0, // GET
            uri,
            null,
            NcAccessToken(NcAccessToken.Type.APP, null),
            listener
        )
        httpRequest.host = NcEnvironment.get().configurationServerUrl
        return httpRequest
    }

    @Deprecated(
            "appConfigType을 int로 받는 경우는 legacy에 해당하므로 getConfiguration 제거 때 함께 제거 되어야 함",
            ReplaceWith("getMaintenanceInfo(String, String?, String?, String?, BaseHttpRequest.Listener)")
    )
    /**
     * 앱 점검 여부 요청
     *
     * @param appConfigType 설치할 게임 버전 타입
     * @param appVersion 게임 버전
     * @param languageCode 언어 코드(ex. "ko", "ko-KR")
     * @param adid adid
     * @param listener 요청 완료 후 수행 작업을 위한 인터페이스
     * @return 요청 가능한 [NcHttpRequest] 인스턴스
     */
    @JvmStatic
    fun getMaintenanceInfo(
            appConfigType: Int,
            appVersion: String?,
            languageCode: String?,
            adid: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        // The MAC address is read when the request is built, not when it is sent.
        val macAddress = Utils.getMacAddress(NcPlatformSdk.getApplicationContext(), true)
        // Unlike the GET requests, these fields travel as a JSON body. Null appVersion or
        // languageCode go into the JSON as they are, with no fallback.
        val jsonData = NcJSONObject().apply {
            // If any put throws, the keys after it are skipped and the partly filled object is
            // still sent.
            try {
                put("app_id", NcPlatformSdk.getAppIdInternal())
                put("app_version", appVersion)
                // Put as an Int, so it stays a JSON number. The String overload sends a string
                // under app_config_type_key.
                put("app_config_type", appConfigType)
                put("platform_type", PLATFORM_TYPE)
                put("language_code", languageCode)
                // Joins adid and the MAC address with "|". A null on either side is formatted as
                // the text "null", for example "null|" followed by the MAC address.
                put("check_value", String.format("%s|%s", adid, macAddress))
                put("time_zone", NcUtil.getTimeZoneOffset())
                // The flag is the string "1", not a number or boolean.
                put("is_maintenance_time_required", "1") // 점검 종료 시간 요청
            } catch (e: JSONException) {
                LogUtils.e(TAG, "JSONException", e)
            }
        }

        // The only POST here, and the only constructor call that takes the extra 33 before the
        // listener.
        val httpRequest = NcHttpRequest(
                1, // POST
                "/MobileAppConfigSdk/app/policy/maintenance",
                jsonData,
                NcAccessToken(NcAccessToken.Type.APP, null),
                33,
                listener
        )

        httpRequest.host = NcEnvironment.get().configurationServerUrl
        return httpRequest
    }

    /**
     * 앱 정책 키 요청
     *
     * @param appConfigType 설치할 게임 버전 타입
     * @param listener 요청 완료 후 수행 작업을 위한 인터페이스
     * @return 요청 가능한 [NcHttpRequest] 인스턴스
     */
    @JvmStatic
    fun getPolicyKey(appConfigType: String, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val params = mutableMapOf<String, String>().apply {
            put("app_id", NcPlatformSdk.getAppIdInternal())
            // The String type is passed through unchanged. It is not checked for being empty.
            put("app_config_type_key", appConfigType)
        }
        val uri = Utils.addParameterToUrl("/MobileAppConfigSdk/app/key", params)
        val httpRequest = NcHttpRequest(
            0, // GET
            uri,
            null,
            NcAccessToken(NcAccessToken.Type.APP, null),
            listener
        )
        httpRequest.host = NcEnvironment.get().configurationServerUrl
        return httpRequest
    }

    /**
     * 앱 정책 정보 요청
     *
     * @param appConfigType 설치할 게임 버전 타입
     * @param appVersion 게임 버전
     * @param listener 요청 완료 후 수행 작업을 위한 인터페이스
     * @return 요청 가능한 [NcHttpRequest] 인스턴스
     */
    @JvmStatic
    fun loadConfiguration(
        appConfigType: String,
        appVersion: String?,
        listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        val params = mutableMapOf<String, String>().apply {
            put("app_id", NcPlatformSdk.getAppIdInternal())
            put("app_config_type_key", appConfigType)
            // Both null and "" take the fallback, as in the Int overload.
            put("app_version", if (appVersion.isNullOrEmpty()) NcPlatformSdk.getAppVersionInternal() else appVersion)
        }

        val uri = Utils.addParameterToUrl("/MobileAppConfigSdk/app/policy", params)
        val httpRequest = NcHttpRequest(
            0, // GET
            uri,
            null,
            NcAccessToken(NcAccessToken.Type.APP, null),
            listener
        )
        httpRequest.host = NcEnvironment.get().configurationServerUrl
        return httpRequest
    }

    /**
     * 앱 점검 여부 요청
     *
     * @param appConfigType 설치할 게임 버전 타입
     * @param appVersion 게임 버전
     * @param languageCode 언어 코드(ex. "ko", "ko-KR")
     * @param adid adid
     * @param listener 요청 완료 후 수행 작업을 위한 인터페이스
     * @return 요청 가능한 [NcHttpRequest] 인스턴스
     */
    @JvmStatic
    fun getMaintenanceInfo(
        appConfigType: String,
        appVersion: String?,
        languageCode: String?,
        adid: String?,
        listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        val macAddress = Utils.getMacAddress(NcPlatformSdk.getApplicationContext(), true)
        val jsonData = NcJSONObject().apply {
            try {
                put("app_id", NcPlatformSdk.getAppIdInternal())
                put("app_version", appVersion)
                // String counterpart of the legacy Int field. All other body fields match the Int
                // overload.
                put("app_config_type_key", appConfigType)
                put("platform_type", PLATFORM_TYPE)
                put("language_code", languageCode)
                // As in the Int overload, a null adid or MAC is formatted as "null".
                put("check_value", String.format("%s|%s", adid, macAddress))
                put("time_zone", NcUtil.getTimeZoneOffset())
                put("is_maintenance_time_required", "1") // 점검 종료 시간 요청
            } catch (e: JSONException) {
                LogUtils.e(TAG, "JSONException", e)
            }
        }

        val httpRequest = NcHttpRequest(
            1, // POST
            "/MobileAppConfigSdk/app/policy/maintenance",
            jsonData,
            NcAccessToken(NcAccessToken.Type.APP, null),
            33,
            listener
        )

        httpRequest.host = NcEnvironment.get().configurationServerUrl
        return httpRequest
    }
}
