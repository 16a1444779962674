/*
 * Keeps the app language in private shared preferences and applies it to contexts. resolve returns
 * the stored tag; on the first call it falls back to the device language if it is in SUPPORTED,
 * otherwise to en, and saves it. wrap builds a context with that locale. set saves a new tag and
 * pushes it into the default locale and the application resources. findActivity walks context
 * wrappers up to an Activity.
 */
package com.bravebex.livepro.i18n

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

// i18n. défaut = langue de l'appareil si supportée, sinon anglais. override manuel mémorisé.
object AppLocale {
    private const val PREFS = "app_locale"
    private const val KEY_LANG = "lang"

    /**
     * SUPPORTED and LANGUAGES hold the same five tags, so a new language goes into both.
     */
    val SUPPORTED = listOf("en", "fr", "pl", "de", "es")

    data class Lang(val tag: String, val nativeName: String)

    val LANGUAGES = listOf(
        Lang("en", "English"),
        Lang("fr", "Français"),
        Lang("pl", "Polski"),
        Lang("de", "Deutsch"),
        Lang("es", "Español"),
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun stored(ctx: Context): String? = prefs(ctx).getString(KEY_LANG, null)

    // langue effective, persiste le défaut au premier appel.
    fun resolve(ctx: Context): String {
        stored(ctx)?.let { return it }
        val device = deviceLanguage(ctx)
        // Only the primary locale's language is checked and its region is ignored, so a device set
        // to pt falls back to en.
        val tag = if (device in SUPPORTED) device else "en"
        // Because the tag is saved here, a later change of device language no longer alters the
        // app language.
        prefs(ctx).edit().putString(KEY_LANG, tag).apply()
        return tag
    }

    private fun deviceLanguage(ctx: Context): String =
        ctx.resources.configuration.locales[0].language.lowercase()

    // override manuel, mémorise + applique globalement.
    fun set(ctx: Context, tag: String) {
        // The tag is saved as given without a check against SUPPORTED.
        prefs(ctx).edit().putString(KEY_LANG, tag).apply()
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val appCtx = ctx.applicationContext
        val res = appCtx.resources
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        res.updateConfiguration(config, res.displayMetrics)
    }

    // applique la langue à un contexte.
    fun wrap(base: Context): Context {
        val tag = resolve(base)
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // base is left as it is, and a new context with the locale is returned.
        return base.createConfigurationContext(config)
    }
}

fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    // Reached when the wrapper chain ends without finding an Activity.
    return null
}
