/*
 * Checks deviceCode, derived from the ANDROID_ID secure setting, and isTelevisionDevice, decided
 * by the leanback system feature. Robolectric lets the test set both.
 */
package com.bravebex.livepro.device

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Writes the id and then reads the code, so each call sees the id just written.
     */
    private fun codeFor(androidId: String): String {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        return ctx.deviceCode()
    }

    @Test fun deviceCodeIsSixStableDigitsDerivedFromTheAndroidId() {
        val a = codeFor("a1b2c3d4e5f60718")
        assertTrue(a.matches(Regex("\\d{6}")))
        assertEquals(a, codeFor("a1b2c3d4e5f60718"))
        assertNotEquals(a, codeFor("ffffeeee00001111"))
        // An empty id and a blank id are expected to give the same code.
        assertEquals(codeFor(""), codeFor(" "))
    }

    @Test fun televisionIsToldByTheLeanbackFeature() {
        assertTrue(!isTelevisionDevice(ctx))
        // Robolectric's package manager lacks the feature until the test declares it, so the first
        // check is false.
        shadowOf(ctx.packageManager).setSystemFeature("android.software.leanback", true)
        assertTrue(isTelevisionDevice(ctx))
    }
}
