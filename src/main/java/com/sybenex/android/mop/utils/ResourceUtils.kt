/*
 * Looks up app resources by type and name, and reads them through a context that carries the SDK's
 * selected language. setResource stores the locale for the SDK language code, plus the resources,
 * display metrics and configuration of a context. After that, each lookup passes its context
 * through getContext, which builds a configuration context with that locale. Until setResource has
 * run, the caller's context is used as is. Names become ids through getIdentifier, which yields 0
 * when a name is unknown or the lookup throws.
 */
package com.sybenex.android.mop.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.Utils
import java.util.Locale

object ResourceUtils {
    /**
     * setResource sets these fields together, and later calls share them. While configuration is
     * null, getContext returns its argument unchanged.
     */
    private var configuration: Configuration? = null
    private var resources: Resources? = null
    private var locale: Locale? = null
    private var displayMetrics: DisplayMetrics? = null

    @JvmStatic
    fun getMipmapResId(context: Context, xmlName: String?): Int =
        getIdentifier(getContext(context), xmlName, "mipmap")

    @JvmStatic
    fun getDrawableResId(context: Context, xmlName: String?): Int =
        getIdentifier(getContext(context), xmlName, "drawable")

    /**
     * An unknown name gives id 0, and the platform getDrawable call rejects that id with an
     * exception instead of returning a value.
     */
    fun getDrawableFromResource(context: Context, xmlName: String): Drawable =
        getResource(context).getDrawable(getDrawableResId(context = getContext(context), xmlName = xmlName))

    @JvmStatic
    fun getBitmapFromResource(context: Context, resId: Int): Bitmap? =
        BitmapFactory.decodeResource(getContext(context).resources, resId)

    @JvmStatic
    fun getBitmapFromResource(context: Context, xmlName: String): Bitmap =
        BitmapFactory.decodeResource(
            getContext(context).resources,
            getDrawableResId(context = context, xmlName = xmlName)
        )

    @JvmStatic
    fun getLayoutResId(context: Context, xmlName: String?): Int =
        getIdentifier(getContext(context), xmlName, "layout")

    @JvmStatic
    fun getStringResId(context: Context, xmlName: String?): Int =
        getIdentifier(getContext(context), xmlName, "string")

    @JvmStatic
    fun getIdResId(context: Context, xmlName: String?): Int =
        getIdentifier(getContext(context), xmlName, "id")

    private fun getColorResId(context: Context, xmlName: String): Int =
        getIdentifier(getContext(context), xmlName, "color")

    fun getDimenResId(context: Context, xmlName: String?): Int =
        getIdentifier(getContext(context), xmlName, "dimen")

    @JvmStatic
    fun getArrayResId(context: Context, xmlName: String?): Int =
        getIdentifier(getContext(context), xmlName, "array")

    @JvmStatic
    fun getFcmSenderId(context: Context): String {
        // An empty or missing FCM sender id falls back to the GCM metadata key, and that second
        // value is returned whatever it holds.
        var fcmSenderId = Utils.getMetaDataFromManifest(getContext(context), "com.sybenex.android.mop.FcmSenderId")
        if (TextUtils.isEmpty(fcmSenderId)) {
            fcmSenderId = Utils.getMetaDataFromManifest(getContext(context), "com.sybenex.android.mop.GcmSenderId")
        }
        return fcmSenderId
    }

    @JvmStatic
    fun getLayoutInflater(context: Context, xmlName: String, viewGroup: ViewGroup?): View =
        LayoutInflater.from(getContext(context))
            .inflate(getLayoutResId(getContext(context), xmlName), viewGroup)

    /**
     * formatArgs are spread into Context.getString. With no arguments, the raw string is returned;
     * with arguments, the string is used as a format pattern.
     */
    @JvmStatic
    fun getString(context: Context, xmlName: String, vararg formatArgs: Any): String =
        getContext(context).getString(getStringResId(getContext(context), xmlName), *formatArgs)

    @JvmStatic
    fun getInteger(context: Context, xmlName: String?): Int =
        getContext(context).resources.getInteger(
            getIdentifier(
                context = getContext(context),
                xmlName = xmlName,
                resType = "integer"
            )
        )

    @JvmStatic
    fun getColor(context: Context, xmlName: String): Int =
        ContextCompat.getColor(getContext(context), getColorResId(context, xmlName))

    @JvmStatic
    fun getStyleResId(context: Context, xmlName: String): Int =
        getIdentifier(getContext(context), xmlName, "style")

    /**
     * Only the exact code "ar-AE" counts as right-to-left. Any other language code returns false,
     * including other Arabic or right-to-left codes.
     */
    @JvmStatic
    fun isRtl(): Boolean =
        "ar-AE" == NcPlatformSdk.getLanguageCodeInternal()

    @JvmStatic
    fun getLocaleContext(context: Context): Context {
        // setResource has to run first so that getContext finds a stored configuration and applies
        // the locale. The result is a new configuration context, not the argument itself.
        setResource(context)
        return getContext(context)
    }

    @JvmStatic
    fun setResource(context: Context) {
        // The locale is read from the SDK language code only when this runs. A later language
        // change has no effect until setResource is called again.
        locale = LanguageUtils.getLocaleFromSupportedLanguage(
            NcPlatformSdk.getLanguageCodeInternal()
        )
        // The configuration is captured once, here. getContext copies it on every call, so the
        // locale is never written into this stored object.
        resources = context.resources
        displayMetrics = resources?.displayMetrics
        configuration = resources?.configuration
    }

    @JvmStatic
    fun getResource(context: Context): Resources =
        getContext(context).resources

    /**
     * Any exception is turned into 0, the same value the platform returns for an unknown name, so
     * callers cannot tell the two cases apart.
     */
    private fun getIdentifier(context: Context, xmlName: String?, resType: String): Int = try {
        getContext(context).resources.getIdentifier(xmlName, resType, context.packageName)
    } catch (e: Exception) {
        0
    }

    // Returns a context using the SDK's selected locale, or the given context if no configuration is stored yet.
    private fun getContext(context: Context): Context =
        configuration?.let {
            // The locale is set on a copy of the stored configuration before each new
            // configuration context is created.
            val config = Configuration(it)
            config.setLocale(locale)
            // The stored configuration comes from the context given to setResource. A different
            // context passed here gets that configuration, not its own.
            context.createConfigurationContext(config)
        } ?: context
}
