/*
 * Keeps the chosen language code in the launcher_prefs SharedPreferences file and applies it as
 * the app locale. init reapplies a stored code, or else picks a default and stores it through
 * setLanguage. setLanguage saves first and applies second, so getSavedLanguage sees the new code
 * at once. It then tries a device-wide change, which runs only when CHANGE_CONFIGURATION is
 * granted.
 */
package com.zalrito.protvlauncher

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

object LanguageManager {

    private const val PREFS_NAME = "launcher_prefs"
    private const val KEY_LANGUAGE = "app_language"

    /**
     * Languages support list.
     */
    val SUPPORTED_LANGUAGES = listOf(
        Language("vi", "Tiếng Việt"),
        Language("zh", "中文"),
        Language("en", "English")
    )

    fun init(context: Context) {
        val saved = getSavedLanguage(context)
        if (saved != null) {
            applyLocale(context, saved)
        } else {
            // Default: the system language when it is supported, else English
            val systemLang = Locale.getDefault().language
            // For example, a system language of "zh" gives "zh", and "fr" gives "en".
            val defaultLang = if (SUPPORTED_LANGUAGES.any { it.code == systemLang }) systemLang else "en"
            setLanguage(context, defaultLang)
        }
    }

    /**
     * Any code is accepted without a check against SUPPORTED_LANGUAGES. apply() writes to disk
     * asynchronously, but the in-memory value is visible to getSavedLanguage right away.
     */
    fun setLanguage(context: Context, langCode: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, langCode)
            .apply()

        applyLocale(context, langCode)

        // Try to change system locale if we have the permission
        tryChangeSystemLocale(context, langCode)
    }

    fun getSavedLanguage(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, null)
    }

    /**
     * Before any code is stored, this returns the process default language. After applyLocale has
     * run, that default is the applied code, because applyLocale calls Locale.setDefault.
     */
    fun getCurrentLanguage(context: Context): String {
        return getSavedLanguage(context) ?: Locale.getDefault().language
    }

    /**
     * An exception from the check counts as not granted, so callers only see true or false.
     */
    fun hasSystemLocalePermission(context: Context): Boolean {
        return try {
            context.checkCallingOrSelfPermission(
                "android.permission.CHANGE_CONFIGURATION"
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Sets the locale two ways: through AppCompatDelegate, and by replacing the default Locale and
     * updating this context's resource configuration. The Locale is built from the bare code, with
     * no country.
     */
    private fun applyLocale(context: Context, langCode: String) {
        // AppCompatDelegate as the primary locale manager
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags(langCode)
        )

        // Also update the default locale and resource configuration directly
        @Suppress("DEPRECATION")
        run {
            val locale = Locale(langCode)
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
    }

    /**
     * Reaches the platform configuration service by reflection and writes the locale into its
     * configuration. A missing class or method, a denied call or a failed cast all end in the
     * catch and are ignored.
     */
    private fun tryChangeSystemLocale(context: Context, langCode: String) {
        if (!hasSystemLocalePermission(context)) return

        try {
            val locale = Locale(langCode)
            val activityManagerClass = Class.forName("android.app.ActivityManagerNative")
            val getDefaultMethod = activityManagerClass.getMethod("getDefault")
            val am = getDefaultMethod.invoke(null)
            val getConfigMethod = am.javaClass.getMethod("getConfiguration")
            val config = getConfigMethod.invoke(am) as Configuration
            config.setLocale(locale)
            val updateConfigMethod = am.javaClass.getMethod(
                "updateConfiguration", Configuration::class.java
            )
            updateConfigMethod.invoke(am, config)
        } catch (_: Exception) {
            // System locale change failed - the app locale still applies
        }
    }

    data class Language(val code: String, val displayName: String)
}
