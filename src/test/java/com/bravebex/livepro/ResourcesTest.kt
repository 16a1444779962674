/*
 * Checks that every id generated in R resolves to a resource of the same type and name in the
 * packaged app, and that two strings accept the arguments their callers pass.
 */
package com.bravebex.livepro

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun everyIdOfRJavaNamesItsResourceInThePackagedApk() {
        // Each nested class of R holds one resource type, named by its simple name.
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // Style names use dots, but R fields cannot contain them, so underscores stand in;
                // a field A_B is compared as A.B.
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                // getResourceName gives package:type/name, so a mismatch shows an id naming
                // another resource.
                assertEquals("com.bravebex.livepro:${type.simpleName}/$name", context.resources.getResourceName(field.getInt(null)))
            }
        }
    }

    @Test
    fun stringsTakeThePlaceholdersTheirCallsPass() {
        assertEquals("Device ID: AB12CD", context.getString(R.string.welcome_device_id, "AB12CD"))
        // The first 3 selects the plural form; the second fills its placeholder.
        assertEquals("3 seasons", context.resources.getQuantityString(R.plurals.detail_seasons, 3, 3))
    }
}
