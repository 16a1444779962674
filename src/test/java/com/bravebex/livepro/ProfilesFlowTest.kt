/*
 * Covers the profile picker: opening, blocking, removal and reload of profiles built with
 * App.profile, with the panel's answers set through App helpers. Each test clicks a profile by its
 * initial. It then waits for screen text, Session or the stored profiles, polling up to 15 s for
 * results that follow a sync.
 */
package com.bravebex.livepro

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.loadProfiles
import com.bravebex.livepro.data.loadTombstones
import com.bravebex.livepro.network.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfilesFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    /**
     * Clicks the only node showing the string with this resource id.
     */
    private fun click(id: Int) = compose.onNodeWithText(App.ctx.getString(id)).performClick()

    @Test fun openingAProfileConnectsThenLeavesForHome() {
        App.start(App.profile("demo"))
        compose.waitFor(hasText("demo"))
        // "D" is the demo profile's initial; clicking it opens that profile.
        compose.onNodeWithText("D").performClick()
        // Session gets the username first. Afterwards the picker's title disappears as Home opens,
        // and the host shows which server the session ended on.
        compose.waitUntil(15_000) { Session.username == "demo" }
        compose.waitUntil(15_000) { compose.onAllNodes(text(R.string.profiles_who_watching)).fetchSemanticsNodes().isEmpty() }
        assertEquals("http://premium-backup.example", Session.host)
    }

    @Test fun aProfileThePanelBlocksIsNotOpened() {
        App.start(App.profile("banned"))
        // the panel's verdict arrives with the first sync after the start
        compose.waitUntil(15_000) { runBlocking { App.ctx.loadProfiles().singleOrNull()?.blocked == true } }
        compose.waitFor(hasText("banned"))
        // A blocked profile must stop at the invalid-login error, and Session must never take its
        // username.
        compose.onNodeWithText("B").performClick()
        compose.waitFor(text(R.string.login_error_invalid))
        assertTrue(Session.username != "banned")
    }

    @Test fun removingSendsTheTombstoneAndTheLastOneReturnsToWelcome() {
        App.start(App.profile("demo"), App.profile("trial", host = "http://standard-host.example"))
        compose.waitFor(hasText("trial"))
        // A long press opens the removal dialog, which names the profile.
        compose.onNodeWithText("T").performTouchInput { longClick() }
        compose.waitFor(text(R.string.profiles_remove_body, "trial"))
        click(R.string.common_remove)
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("trial")).fetchSemanticsNodes().isEmpty() }
        runBlocking {
            assertEquals(listOf("demo"), App.ctx.loadProfiles().map { it.username })
            // An empty tombstone list after the removal shows the tombstone has been sent and
            // cleared.
            assertTrue(App.ctx.loadTombstones().isEmpty())
        }
        // Removing the last profile leaves none, so the app returns to the welcome screen.
        compose.onNodeWithText("D").performTouchInput { longClick() }
        compose.waitFor(text(R.string.common_remove))
        click(R.string.common_remove)
        compose.waitFor(text(R.string.welcome_get_started))
    }

    @Test fun reloadAndComingBackFromTheBackgroundFollowThePanel() {
        val app = App.start(App.profile("demo"))
        compose.waitFor(hasText("demo"))
        // The panel now assigns "trial", and the reload button fetches it.
        App.assignOnPanel("trial")
        click(R.string.profiles_reload)
        compose.waitFor(hasText("trial"))
        App.assignOnPanel("banned")
        // CREATED and then RESUMED act as a trip to the background and back. The resume is
        // expected to resync and show the newly assigned "banned".
        app.moveToState(Lifecycle.State.CREATED)
        app.moveToState(Lifecycle.State.RESUMED)
        compose.waitFor(hasText("banned"))
    }
}
