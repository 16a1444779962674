/*
 * Tests Settings reached from Home with the demo and family playlists saved: switching, removing
 * and adding playlists, storing preferences, resetting history, changing language, and the update
 * install. Most tests use openSettings and click, which scrolls the first matching node into view
 * before clicking it. Stored values are polled through the data layer's load functions. The
 * language test restores the process-wide locale when it ends.
 */
package com.bravebex.livepro

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ApplicationProvider
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.gone
import com.bravebex.livepro.App.until
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.data.loadEpgOffsetMin
import com.bravebex.livepro.data.loadLiveEventsPrefs
import com.bravebex.livepro.data.loadProfiles
import com.bravebex.livepro.data.loadSeekStepMs
import com.bravebex.livepro.data.loadStartupScreen
import com.bravebex.livepro.data.loadWatchHistory
import com.bravebex.livepro.data.saveWatchHistoryItem
import com.bravebex.livepro.device.deviceCode
import com.bravebex.livepro.i18n.AppLocale
import com.bravebex.livepro.network.ActiveProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    private fun string(id: Int) = App.ctx.getString(id)
    /**
     * performScrollTo throws when the node is not inside a scrollable container, so runCatching
     * lets the click go ahead anyway.
     */
    private fun click(id: Int) = compose.onAllNodes(text(id)).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    /** Opens Settings from Home, with the demo (current) and family playlists saved. */
    private fun openSettings(prepare: suspend () -> Unit = {}) {
        // prepare runs after the app starts and before the demo profile is opened.
        App.start(App.profile("demo"), App.profile("family"))
        runBlocking { prepare() }
        compose.waitFor(hasText("family"))
        compose.onNodeWithText("D").performClick()
        App.dismissUpdateBanner(compose)
        // The settings button is found by its content description.
        compose.onNode(hasContentDescription(string(R.string.settings_title))).performClick()
        compose.waitFor(text(R.string.settings_playlists_sub))
    }

    @Test fun playlistsShowTheirAccountAndAreSwitchedRemovedAndAdded() {
        openSettings()
        compose.waitFor(text(R.string.settings_pill_current))
        // The connections line is formatted with 1 and 2.
        compose.waitFor(text(R.string.settings_connections, 1, 2))
        compose.waitFor(text(R.string.settings_status_active))
        // The second Remove on the screen belongs to family's row, as the check that family is
        // gone confirms.
        compose.onAllNodes(text(R.string.common_remove))[1].performClick()
        compose.waitFor(text(R.string.settings_remove_playlist_title))
        // The dialog's confirm button is the last "Remove" (the dialog's window comes after the screen's).
        compose.onAllNodes(text(R.string.common_remove)).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.until { runBlocking { App.ctx.loadProfiles() }.none { it.username == "family" } }
        // Add playlist leaves Settings, so its playlists subtitle must disappear.
        click(R.string.profiles_add_playlist)
        compose.gone(text(R.string.settings_playlists_sub))
    }

    @Test fun aPlaylistIsSwitchedTo() {
        openSettings()
        compose.waitFor(hasText("family"))
        // The second switch button belongs to family, and choosing it makes "family" the active
        // namespace.
        compose.onAllNodes(text(R.string.settings_switch_to_this))[1].performClick()
        compose.waitFor(text(R.string.content_movies))
        assertEquals("family", ActiveProfile.ns)
    }

    @Test fun eventsSeekStepGuideOffsetAndStartupAreStored() {
        openSettings()
        click(R.string.settings_section_live_events)
        click(R.string.settings_events_master)
        // Turning the master switch off is stored as enabled false.
        compose.until { !runBlocking { App.ctx.loadLiveEventsPrefs() }.enabled }
        click(R.string.settings_section_player)
        // The "30 s" option is stored as 30 000 ms.
        compose.onNodeWithText("30 s").performClick()
        compose.until { runBlocking { App.ctx.loadSeekStepMs() } == 30_000L }
        click(R.string.settings_section_epg)
        // One press of "+" is expected to store a guide offset of 30 minutes.
        compose.onNodeWithText("+").performClick()
        compose.until { runBlocking { App.ctx.loadEpgOffsetMin() } == 30 }
        click(R.string.settings_refresh_guide)
        compose.waitFor(text(R.string.settings_guide_updated))
        click(R.string.settings_section_startup)
        click(R.string.settings_startup_live)
        compose.until { runBlocking { App.ctx.loadStartupScreen() } == StartupScreen.LIVE }
        click(R.string.settings_section_device)
        // The device section shows the device code and the package name.
        compose.waitFor(hasText(App.ctx.deviceCode()))
        compose.waitFor(text(R.string.settings_package, App.ctx.packageName))
    }

    @Test fun theDashboardsSportsRowFollowsTheLiveEventsSwitch() {
        openSettings()
        click(R.string.settings_section_live_events)
        click(R.string.settings_events_master)
        compose.until { !runBlocking { App.ctx.loadLiveEventsPrefs() }.enabled }
        App.back(compose)
        compose.waitFor(text(R.string.content_movies))
        // With live events off, the dashboard must drop its live events row.
        compose.gone(text(R.string.dash_live_events))
    }

    @Test fun aResetAsksThenClearsWhatItNames() {
        // The profile is set to demo before saving, so the history item belongs to the profile
        // Settings is opened under.
        openSettings { ActiveProfile.set("demo"); App.ctx.saveWatchHistoryItem(WatchHistoryItem("Steel Horizon", "", "http://x/movie/u/p/502.mkv", "MOVIE", 1L)) }
        click(R.string.settings_section_reset)
        click(R.string.settings_clear_history)
        compose.waitFor(text(R.string.settings_clear_history_confirm))
        // Nothing is cleared until the confirmation is accepted.
        click(R.string.settings_reset_confirm_label)
        compose.until { runBlocking { App.ctx.loadWatchHistory() }.isEmpty() }
    }

    @Test fun eachLanguageIsStoredAndShownOnHomeAndSettings() {
        openSettings()
        val before = AppLocale.resolve(App.ctx)
        // Both the app's language and the JVM default locale are kept so they can be restored in
        // finally.
        val locale = java.util.Locale.getDefault()
        // Maps each language tag to its Settings label, because the button's content description
        // changes once the language does.
        val titles = mapOf("en" to "Settings", "fr" to "Paramètres", "pl" to "Ustawienia", "de" to "Einstellungen", "es" to "Ajustes")
        try {
            // The current language is skipped, so every remaining one is chosen and checked in
            // turn.
            AppLocale.LANGUAGES.filter { it.tag != before }.forEach { lang ->
                click(R.string.settings_section_language)
                compose.onNodeWithText(lang.nativeName).performScrollTo().performClick()
                compose.until { AppLocale.resolve(App.ctx) == lang.tag }
                // The activity is recreated on the playlists; Home and Settings then read in the chosen language.
                compose.waitFor(text(R.string.profiles_who_watching))
                compose.onNodeWithText("D").performClick()
                App.dismissUpdateBanner(compose)
                compose.waitFor(text(R.string.content_movies))
                // The settings button is found by its label in the chosen language, which shows
                // the change reached Home.
                compose.onNode(hasContentDescription(titles.getValue(lang.tag))).performClick()
                compose.waitFor(hasText(titles.getValue(lang.tag)))
            }
        } finally {
            // The language applies to the whole process: the tests after this one keep theirs.
            AppLocale.set(App.ctx, before); java.util.Locale.setDefault(locale)
        }
    }

    @Test fun theBannerOpensTheUpdateWhichIsCheckedDownloadedAndHandedToTheInstaller() {
        App.start(App.profile("demo"))
        compose.waitFor(hasText("demo"))
        compose.onNodeWithText("D").performClick()
        compose.waitFor(text(R.string.settings_update_banner_title))
        compose.onNodeWithText(string(R.string.settings_update_banner_title)).performClick()
        // The banner leads to the update screen, which offers version 1.4.0.
        compose.waitFor(text(R.string.settings_version_available, "1.4.0"))
        click(R.string.settings_update_now)
        // The shadow application records every activity the app asks to start.
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        compose.until("install request") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            // nextStartedActivity hands back each recorded intent once, then null, which ends the
            // sequence. Each poll idles the looper 200 ms so the download can finish, then looks
            // for a VIEW intent with the Android package archive type.
            generateSequence { started.nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && it.type == "application/vnd.android.package-archive" }
        }
    }
}
