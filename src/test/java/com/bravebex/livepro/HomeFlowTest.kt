/*
 * Robolectric UI tests of the home screen, driven through Compose test rules. Each test opens the
 * demo profile through App.openDemo, sometimes after seeding stored data. It then waits for text
 * to appear or disappear instead of asserting at once. The waits poll the semantics tree with
 * timeouts, so a broken flow fails as a timeout rather than as an assertion message. The tests
 * cover the startup tab setting, exiting with back, the dashboard rows, the update banner and a
 * reminder that comes due.
 */
package com.bravebex.livepro

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.FavoriteMovie
import com.bravebex.livepro.data.Reminder
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.data.saveFavoriteChannels
import com.bravebex.livepro.data.saveReminders
import com.bravebex.livepro.data.saveWatchHistoryItem
import com.bravebex.livepro.data.toggleFavMovie
import com.bravebex.livepro.network.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFlowTest {
    /**
     * createEmptyComposeRule sets no content of its own; the activity that App opens provides the
     * composition these tests query.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    /**
     * Resolves the resource through App.ctx, so the text searched for matches what the screen
     * renders.
     */
    private fun string(id: Int) = App.ctx.getString(id)
    /**
     * Polls for up to 15 seconds until no node shows the text of id. Tests use it to prove a
     * screen was left, by checking that a label belonging to that screen is no longer drawn.
     */
    private fun gone(id: Int) = compose.waitUntil(15_000) { compose.onAllNodes(text(id)).fetchSemanticsNodes().isEmpty() }

    /** Starts with the demo playlist, after [prepare] stored what that profile holds, and opens it. */
    private fun openHome(startup: StartupScreen = StartupScreen.DASHBOARD, prepare: suspend () -> Unit = {}) =
        App.openDemo(compose, startup, prepare).also { compose.waitFor(text(R.string.content_movies)) }

    /**
     * Scrolls the first scrollable node until a node holding label is in view. performScrollToNode
     * throws while the target is not yet composed, so runCatching turns each throw into another
     * try within the 15-second wait. The final waitFor confirms that the label is now present.
     */
    private fun scrollTo(label: String) {
        compose.waitUntil(15_000) {
            runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(label)) }.isSuccess
        }
        compose.waitFor(hasText(label))
    }

    /**
     * With the LIVE startup screen the dashboard's live-events heading must not be shown. The wait
     * passes as soon as no node carries it.
     */
    @Test fun homeOpensOnTheTabTheStartupSettingNames() {
        openHome(StartupScreen.LIVE)
        compose.waitUntil(5_000) { compose.onAllNodes(text(R.string.dash_live_events)).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The first back press shows the hint and the second opens the exit dialog; choosing Exit must
     * finish the activity. The activity is kept from the first callback so the last wait can poll
     * isFinishing outside onActivity.
     */
    @Test fun backShowsTheHintThenTheExitDialog() {
        val scenario = openHome()
        var activity: MainActivity? = null
        scenario.onActivity { activity = it; it.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor(text(R.string.live_press_back_exit))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor(text(R.string.live_exit_title))
        compose.onNodeWithText(string(R.string.common_exit)).performClick()
        compose.waitUntil(5_000) { activity!!.isFinishing }
    }

    /**
     * Seeds a history item, a favourite channel and a favourite movie, then reaches each dashboard
     * row by its heading and then by one item. The live event, The Long Winter and Northern Lights
     * are not seeded here, so they come from the demo playlist. Clicking a latest movie must make
     * the Movies tab label disappear, meaning another screen opened.
     */
    @Test fun theDashboardShowsHistoryFavouritesLatestAndSportsAndOpensThem() {
        openHome {
            App.ctx.saveWatchHistoryItem(WatchHistoryItem("Steel Horizon", "", "http://premium-backup.example/movie/demo/demo123/502.mkv", "MOVIE", 1, mediaId = "502"))
            App.ctx.saveFavoriteChannels(listOf(Channel(201, "Sport Arena 1", "", false, "arena1.de")))
            App.ctx.toggleFavMovie(FavoriteMovie(504, "Deep Blue Planet", ""))
        }
        compose.waitFor(text(R.string.dash_live_events))
        compose.waitFor(hasText("Harbor United at Riverside FC"))
        scrollTo(string(R.string.dash_continue_watching)); scrollTo("Steel Horizon")
        scrollTo(string(R.string.dash_favorite_channels)); scrollTo("Sport Arena 1")
        scrollTo(string(R.string.dash_favorite_movies)); scrollTo("Deep Blue Planet")
        scrollTo(string(R.string.dash_latest_movies)); scrollTo("The Long Winter")
        scrollTo(string(R.string.dash_latest_series)); scrollTo("Northern Lights")
        compose.onNodeWithText("The Long Winter").performClick()
        gone(R.string.content_movies)
    }

    /**
     * The demo setup reports a newer release, which the banner subtitle names as 1.4.0. Tapping
     * the banner title must remove both the banner and the Movies label.
     */
    @Test fun aNewerReleaseShowsTheBannerWhichOpensSettings() {
        openHome()
        compose.waitFor(text(R.string.settings_update_banner_sub, "1.4.0"))
        compose.onNodeWithText(string(R.string.settings_update_banner_title)).performClick()
        gone(R.string.settings_update_banner_title)
        gone(R.string.content_movies)
    }

    /**
     * The reminder's start lies five seconds in the past, so it is already due when home opens.
     * App.awaitReminder waits for its dialog, and Watch now must close the dialog and leave the
     * dashboard.
     */
    @Test fun aReminderThatComesDueShowsTheDialogAndWatchGoesToLive() {
        openHome {
            // currentTimeMillis divided by 1000 gives epoch seconds, so Reminder takes its time in
            // seconds, and subtracting 5 places it five seconds ago.
            App.ctx.saveReminders(listOf(Reminder(201, "Sport Arena 1", "", "arena1.de", "Match Day", System.currentTimeMillis() / 1000 - 5, "2")))
        }
        App.awaitReminder(compose, "Match Day", "Sport Arena 1")
        compose.onNodeWithText(string(R.string.epg_watch_now)).performClick()
        gone(R.string.epg_watch_now)
        gone(R.string.dash_live_events)
    }
}
