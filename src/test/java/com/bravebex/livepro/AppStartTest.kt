/*
 * Starts the app under Robolectric through App's helpers and waits for the texts of the first
 * screen it reaches. A device with no saved profile lands on the welcome screen with its device
 * code. Saved profiles open on the profile picker. The welcome screen's load button pulls
 * playlists from the panel only once one is assigned to this device. Each test launches the
 * activity itself, and the second rule closes it and resets the settings afterwards.
 */
package com.bravebex.livepro

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bravebex.livepro.App.screenshot
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.device.deviceCode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start command runs this class: the app starts as on a first launch, and target/ gets a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * An empty rule launches no activity, so App.start's own launch is the hierarchy it finds.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    @Test fun aFirstStartShowsWelcomeWithTheDeviceCode() {
        App.start()
        compose.waitFor(text(R.string.welcome_device_id, App.ctx.deviceCode()))
        compose.waitFor(text(R.string.welcome_get_started))
        // Written under target/ as start-screen.png.
        compose.screenshot("start-screen.png")
    }

    @Test fun savedPlaylistsOpenOnTheProfiles() {
        App.start(App.profile("demo"))
        compose.waitFor(text(R.string.profiles_who_watching))
        compose.waitFor(androidx.compose.ui.test.hasText("demo"))
    }

    @Test fun welcomeLoadsThePlaylistsThePanelHoldsForThisDevice() {
        App.start()
        compose.waitFor(text(R.string.welcome_load_playlist))
        compose.onNodeWithText(App.ctx.getString(R.string.welcome_load_playlist)).performClick()
        // This click comes before any assignment, so the panel has nothing for this device; the
        // same click after assignOnPanel finds demo.
        compose.waitFor(text(R.string.welcome_no_playlist))
        App.assignOnPanel("demo")
        compose.onNodeWithText(App.ctx.getString(R.string.welcome_load_playlist)).performClick()
        compose.waitFor(text(R.string.profiles_who_watching))
        compose.waitFor(androidx.compose.ui.test.hasText("demo"))
    }
}
