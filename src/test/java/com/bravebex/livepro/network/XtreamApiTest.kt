package com.bravebex.livepro.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamApiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun loginTriesEveryServiceHostInOrder() = runBlocking {
        HostRegistry.refresh(ctx)
        assertEquals(AuthResult.Success("http://premium-backup.example", "Premium", "premium"), xtreamAuth("demo", "demo123"))
        assertTrue(xtreamAuth("demo", "wrong") is AuthResult.InvalidCredentials)
    }
}
