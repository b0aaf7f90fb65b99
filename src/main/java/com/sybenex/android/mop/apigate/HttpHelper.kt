/*
 * Builds Authorization header values for API calls: a plain bearer string, or a JWT signed with
 * RS256. For the JWT, a fixed header and a claim set are serialized to JSON and base64url-encoded
 * without padding or line breaks. They are joined with a dot, signed with SHA256withRSA using an
 * RSA private key decoded from base64 PKCS#8 bytes, and the encoded signature is appended. Any
 * exception during this is logged rather than thrown, and a value prefixed with JWT is still
 * returned.
 */
package com.sybenex.android.mop.apigate

import android.util.Base64
import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.utils.LogUtils
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import org.json.JSONObject

internal object HttpHelper {
    private val TAG = HttpHelper::class.java.simpleName

    @JvmStatic
    fun buildUserAgent(): String {
        return Utils.getCustomUserAgent()
    }

    /**
     * Joins the scheme prefix and the token; a null token is appended as the literal text null,
     * since StringBuilder.append writes a null reference that way.
     */
    internal fun buildBearerHeader(accessToken: String?): String {
        return StringBuilder().append("Bearer ").append(accessToken).toString()
    }

    internal fun buildJwtHeader(
        accessToken: NcAccessToken?,
        paramsJson: JSONObject,
        appId: String?,
        appSignature: String?
    ): String {
        // Accumulates header.claims, then the signature; if a step throws, whatever was appended
        // before the failure is what ends up after the JWT prefix.
        val out = StringBuilder()
        try {
            val headerJSONObject = JSONObject()
            headerJSONObject.put("alg", "RS256")
            headerJSONObject.put("typ", "JWT")
            val encodedHeader: String = base64UrlEncode(headerJSONObject.toString())
            val jsonObjectClaimSet = JSONObject()
            jsonObjectClaimSet.put("iss", appId)
            // Issued-at is in whole seconds and stored as a string: 1700000000123 ms becomes
            // "1700000000".
            jsonObjectClaimSet.put("iat", (System.currentTimeMillis() / 1000).toString())
            // With no token or no type, put receives null, which removes the key, so typ is left
            // out of the claims.
            jsonObjectClaimSet.put("typ", accessToken?.getType()?.code)
            if (accessToken != null && accessToken.value.isNullOrEmpty().not()) {
                jsonObjectClaimSet.put("access_token", accessToken.value)
            }
            // Request parameters are embedded as a nested object only when there is at least one
            // key.
            if (paramsJson.length() > 0) {
                jsonObjectClaimSet.put("request", paramsJson)
            }
            val encodedClaimSet: String = base64UrlEncode(jsonObjectClaimSet.toString())
            // The signing input is the two encoded parts joined by a dot, as JWS expects.
            out.append(encodedHeader).append(".").append(encodedClaimSet)
            val kf = KeyFactory.getInstance("RSA")
            // appSignature is decoded from base64 as PKCS#8 RSA private key bytes; malformed input
            // throws here and is caught below.
            val pKey = kf.generatePrivate(
                PKCS8EncodedKeySpec(
                    Base64.decode(
                        appSignature,
                        Base64.NO_WRAP
                    )
                )
            )
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initSign(pKey)
            // Kotlin's toByteArray encodes the signing input as UTF-8.
            signature.update(out.toString().toByteArray())
            val signatureBytes = signature.sign()
            out.append(".").append(base64UrlEncode(signatureBytes))
        } catch (e: Exception) {
            LogUtils.e(TAG, "buildJwtHeader", e)
        }
        return "JWT $out"
    }

    private fun base64UrlEncode(value: String): String {
        return base64UrlEncode(value.toByteArray())
    }

    private fun base64UrlEncode(values: ByteArray): String {
        // URL_SAFE swaps + and / for - and _, but Android still pads and wraps lines, so = and
        // line breaks are stripped: the bytes of "hello" give "aGVsbG8=" and end as "aGVsbG8".
        return Base64.encodeToString(values, Base64.URL_SAFE)
            .replace("(\\r?\\n|=)".toRegex(), "")
    }
}
