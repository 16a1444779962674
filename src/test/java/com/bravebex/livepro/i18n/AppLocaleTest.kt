/*
 * Checks AppLocale. resolve picks the app language from a stored choice or the device locale, wrap
 * returns a Context whose configuration carries that language, and set stores a new choice. The
 * @Config qualifiers set the device locale for each test.
 */
package com.bravebex.livepro.i18n

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppLocaleTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * On a Canadian French device only the language part, "fr", is expected.
     */
    @Test @Config(qualifiers = "fr-rCA")
    fun theDeviceLanguageIsResolvedOnceThenTheStoredChoiceRules() {
        assertEquals("fr", AppLocale.resolve(ctx))
        assertEquals("fr", AppLocale.wrap(ctx).resources.configuration.locales[0].language)
        AppLocale.set(ctx, "de")
        assertEquals("de", AppLocale.resolve(ctx))
        assertEquals("de", AppLocale.wrap(ctx).resources.configuration.locales[0].language)
    }

    @Test @Config(qualifiers = "ja")
    fun anUnsupportedDeviceLanguageFallsBackToEnglish() {
        assertEquals("en", AppLocale.resolve(ctx))
        // The English fallback is also stored, so resolve writes its answer when nothing was
        // stored before.
        assertEquals("en", AppLocale.stored(ctx))
    }
}
