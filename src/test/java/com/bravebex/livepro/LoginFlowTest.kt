/*
 * Robolectric UI tests of the login screen. openLogin starts the app, passes the welcome screen
 * and waits for the submit button. pickHost chooses a server from the host list. submit fills the
 * three text fields in order, user, password and name, and then presses submit. One test walks
 * through each error message on the same screen; the other logs in on a chosen host and checks
 * Session and the stored profile.
 */
package com.bravebex.livepro

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.loadProfiles
import com.bravebex.livepro.network.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    private fun string(id: Int) = App.ctx.getString(id)

    private fun openLogin() {
        App.start()
        compose.waitFor(text(R.string.welcome_get_started))
        compose.onNodeWithText(string(R.string.welcome_get_started)).performClick()
        compose.waitFor(text(R.string.login_submit))
    }

    /**
     * Waits for the chooser's title to disappear, so the next action runs against the login form
     * again.
     */
    private fun pickHost(label: String) {
        compose.onNodeWithText(string(R.string.login_host_label)).performClick()
        compose.waitFor(hasText(label))
        compose.onNodeWithText(label).performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(text(R.string.login_choose_host)).fetchSemanticsNodes().isEmpty() }
    }

    private fun submit(user: String, password: String, name: String = "") {
        val fields = compose.onAllNodes(hasSetTextAction())
        // performTextReplacement replaces any text left by an earlier submit, so repeated calls
        // never append to it.
        fields[0].performTextReplacement(user); fields[1].performTextReplacement(password); fields[2].performTextReplacement(name)
        compose.onNodeWithText(string(R.string.login_submit)).performClick()
    }

    /**
     * Empty fields, a wrong password, a blocked host and an offline host each produce their own
     * message. The chosen host carries over between submits until pickHost replaces it.
     */
    @Test fun eachFailureShowsItsMessage() {
        openLogin()
        submit("", "")
        compose.waitFor(text(R.string.login_error_empty))
        submit("demo", "wrong")
        compose.waitFor(text(R.string.login_error_invalid))
        pickHost("Blocked Host")
        submit("demo", "demo123")
        compose.waitFor(text(R.string.login_error_blocked))
        pickHost("Offline Host")
        submit("demo", "demo123")
        compose.waitFor(text(R.string.login_error_network))
    }

    /**
     * Logs in on Premium Backup and waits for the detected service name. Session must then carry
     * the user and the host URL. single() fails unless exactly one profile was stored, and that
     * profile must hold the given label with synced set to true.
     */
    @Test fun aGoodLoginOnAChosenHostIsStoredSyncedAndOpened() {
        openLogin()
        pickHost("Premium Backup")
        submit("demo", "demo123", "Living room")
        compose.waitFor(text(R.string.login_service_detected, "Premium"))
        compose.waitUntil(15_000) { Session.username == "demo" }
        assertEquals("http://premium-backup.example", Session.host)
        runBlocking {
            val saved = App.ctx.loadProfiles().single()
            assertEquals(listOf("demo", "Living room", "true"), listOf(saved.username, saved.label, saved.synced.toString()))
        }
    }
}
