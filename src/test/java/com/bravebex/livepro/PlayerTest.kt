/*
 * Runs the player end to end under Robolectric. Each test opens a title from the demo dashboard,
 * then checks what playback writes to storage, which heartbeats it sends and what it shows on
 * screen. The player's timers run on the main looper and the screen's delays on the Compose clock,
 * so play advances both by the same step on every poll. clock and controls press the centre key
 * first whenever the controls have hidden themselves. Stored results are read back through the
 * data layer's load functions inside runBlocking and polled until they match.
 */
package com.bravebex.livepro

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.until
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.PlaybackPos
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.data.getPlaybackPos
import com.bravebex.livepro.data.loadMediaTrackPrefs
import com.bravebex.livepro.data.loadRecentByType
import com.bravebex.livepro.data.loadSubtitleStyle
import com.bravebex.livepro.data.savePlaybackPos
import com.bravebex.livepro.data.saveSeekStepMs
import com.bravebex.livepro.data.saveWatchHistoryItem
import com.bravebex.livepro.network.buildLiveUrl
import com.bravebex.livepro.network.buildVodUrl
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Starts no activity itself: the App helpers launch the app, and this rule gives the tests its
     * semantics tree and clock.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    private fun string(id: Int) = App.ctx.getString(id)

    /** Waits for [cond] while the main looper's clock runs, as playback needs. */
    private fun play(what: String, stepMs: Long = 300, cond: () -> Boolean) = compose.until(what) {
        // The screen's own delays run on Compose's clock, the player's on the main looper's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); compose.mainClock.advanceTimeBy(stepMs); cond()
    }
    /** The position shows with the controls, which hide by themselves: a key shows them. */
    private fun clock(m: SemanticsMatcher) = play(m.description) {
        // The back button's description is the sign that the controls are showing. The centre key
        // is pressed only when it is missing, at most once per poll, until the matcher shows.
        if (!shows(hasContentDescription(string(R.string.common_back)))) compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        shows(m)
    }
    /**
     * Searches the unmerged tree, so text inside a node whose semantics merge into a parent still
     * counts. An empty result means the node is not shown.
     */
    private fun shows(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /** Presses a control; a first key shows the controls when they have hidden themselves. */
    private fun controls(cd: Int) {
        if (!shows(hasContentDescription(string(cd)))) compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        // If the key did not bring the control up at once, this keeps both clocks running until it
        // appears; it presses no further key.
        play("controls") { shows(hasContentDescription(string(cd))) }
        // onNode needs exactly one match, so two visible nodes with this description would fail
        // the click.
        compose.onNode(hasContentDescription(string(cd))).performClick()
    }

    /**
     * Follows Movies, then Action, then Silent Harbor (2021), then Watch now. prepare goes to
     * App.openDemo so stored state is in place before the screens read it.
     */
    private fun openMovie(prepare: suspend () -> Unit = {}) {
        App.openDemo(compose, StartupScreen.DASHBOARD, prepare)
        compose.waitFor(text(R.string.content_movies))
        compose.onNodeWithText(string(R.string.content_movies)).performClick()
        compose.waitFor(hasText("Action"))
        compose.onNodeWithText("Action").performClick()
        compose.waitFor(hasText("Silent Harbor (2021)"))
        compose.onNodeWithText("Silent Harbor (2021)").performClick()
        compose.waitFor(text(R.string.detail_watch_now))
        compose.onNodeWithText(string(R.string.detail_watch_now)).performClick()
    }

    @Test fun aMoviePlaysItsStreamSavesHistoryAndPresenceAndSeeksByTheStep() {
        openMovie { App.ctx.saveSeekStepMs(20_000) }
        // The movie's history entry is matched both by the VOD URL built for id 501 with extension
        // mp4 and by mediaId "501". The check repeats while the clocks run, because saving is not
        // immediate.
        play("history") { runBlocking { App.ctx.loadRecentByType("MOVIE") }.any { it.url == buildVodUrl(501, "mp4") && it.mediaId == "501" } }
        compose.until { App.heartbeats().any { it.startsWith("start:") } }
        // Waits, with the controls shown, for a readout containing " / 0:".
        clock(hasText(" / 0:", substring = true))
        // Pausing first stops the clock from running on, so only the forward step moves the
        // position. From, say, 0:03, one 20 s step gives 0:23, which contains 0:2.
        controls(R.string.cd_pause)
        play("paused") { shows(hasContentDescription(string(R.string.cd_play))) }
        controls(R.string.cd_forward)
        clock(hasText("0:2", substring = true))
        App.back(compose)
        // Leaving the player is expected to send a "stop" heartbeat.
        compose.until { App.heartbeats().contains("stop") }
        // The position saved under VOD_501 must be at least the 20 000 ms the forward step
        // reached. A missing entry makes the check false, so polling goes on.
        play("position saved") { runBlocking { App.ctx.getPlaybackPos("VOD_501") }?.positionMs?.let { it >= 20_000 } == true }
    }

    @Test fun aMovieWatchedPartWayOffersToContinueOrStartOver() {
        // Stores 12 000 ms of 30 000 before the movie opens, so the player offers to resume; 12
        // 000 ms renders as 0:12 in the dialog's body.
        openMovie { App.ctx.savePlaybackPos("VOD_501", PlaybackPos(12_000, 30_000)) }
        compose.waitFor(text(R.string.player_resume_title))
        compose.waitFor(text(R.string.player_resume_body, "0:12"))
        compose.onNodeWithText(string(R.string.player_resume_continue)).performClick()
        // Continuing from 0:12 gives a readout containing 0:1, which holds from 0:12 to 0:19 while
        // the clock runs.
        clock(hasText("0:1", substring = true))
    }

    @Test fun anEpisodeQueueMovesNextAndPreviousAndAdvancesAtTheEnd() {
        App.openDemo(compose, StartupScreen.DASHBOARD)
        compose.waitFor(text(R.string.content_series))
        compose.onNodeWithText(string(R.string.content_series)).performClick()
        compose.waitFor(hasText("Crime"))
        // "Crime" can match more than one node, so the first one is clicked.
        compose.onAllNodes(hasText("Crime")).onFirst().performClick()
        compose.waitFor(hasText("Northern Lights"))
        compose.onNodeWithText("Northern Lights").performClick()
        compose.waitFor(hasText("The Ice", substring = true))
        // The row is scrolled into view before the click. "The Ice" is episode 2, so playback
        // starts on S1E2.
        compose.onNode(hasText("The Ice", substring = true)).performScrollTo().performClick()
        play("episode 2") { shows(hasText("S1E2", substring = true)) }
        // The history entry is stored under SERIES with mediaId "701".
        play("history") { runBlocking { App.ctx.loadRecentByType("SERIES") }.any { it.mediaId == "701" } }
        // Next and previous each move one place in the queue: S1E2 goes to S1E3 · Thaw, then back
        // to S1E2.
        controls(R.string.cd_next_episode)
        play("episode 3") { shows(hasText("S1E3 · Thaw")) }
        controls(R.string.cd_previous)
        play("episode 2 again") { shows(hasText("S1E2", substring = true)) }
        // At the end of the 30-second file the next one starts by itself, after its countdown.
        play("up next", 1_000) { shows(text(R.string.player_up_next)) }
        // 1 000 ms steps let both clocks cover the rest of the file and the countdown until
        // episode 3 plays.
        play("advanced", 1_000) { shows(hasText("S1E3 · Thaw")) }
    }

    @Test fun tracksAndTheSubtitleStyleAreChosenAndKept() {
        openMovie()
        // The audio pill appears only once the tracks are known, so the subtitle pill is clicked
        // after it.
        play("tracks") { shows(hasText(string(R.string.player_pill_audio))) }
        compose.onNodeWithText(string(R.string.player_pill_subtitles)).performClick()
        compose.onNodeWithText(string(R.string.player_off_disabled), substring = true).performClick()
        // Choosing off is stored as subtitlesEnabled false in the track prefs.
        compose.until { runBlocking { App.ctx.loadMediaTrackPrefs() }.subtitlesEnabled.not() }
        compose.onNodeWithText(string(R.string.player_subtitle_appearance)).performClick()
        // One press of the first increase control is expected to make the size 22 sp. The size and
        // the yellow colour chosen next are checked together in the stored style.
        compose.onAllNodes(hasContentDescription(string(R.string.cd_increase))).onFirst().performClick()
        compose.onAllNodes(hasText(string(R.string.sub_color_yellow))).onFirst().performScrollTo().performClick()
        compose.until { runBlocking { App.ctx.loadSubtitleStyle() }.let { it.sizeSp == 22f && it.textColor == 0xFFFFEB3B.toInt() } }
        compose.onNodeWithText(string(R.string.sub_reset)).performScrollTo().performClick()
        // Reset is expected to bring the stored size back to 20 sp.
        compose.until { runBlocking { App.ctx.loadSubtitleStyle() }.sizeSp == 20f }
        // Back closes the appearance view before the speed pill is used.
        App.back(compose)
        compose.onNodeWithText(string(R.string.player_pill_speed)).performClick()
        compose.onNodeWithText("1.5x").performClick()
        // The chosen speed is marked with a check before its label.
        compose.waitFor(hasText("✓ 1.5x"))
    }

    @Test fun aFailingStreamReconnectsThenShowsTheError() {
        App.openDemo(compose, StartupScreen.DASHBOARD) {
            // Seeds the history with a LIVE entry for stream 203, so the dashboard lists it as
            // something to open.
            App.ctx.saveWatchHistoryItem(WatchHistoryItem("Broken Feed", "", buildLiveUrl(203), "LIVE", System.currentTimeMillis(), "2"))
        }
        compose.waitFor(hasText("Broken Feed"))
        compose.onNodeWithText("Broken Feed").performClick()
        // The player first shows that it is reconnecting. Then, with 1 000 ms steps, it gives up
        // and shows the live stream's unavailable error.
        play("reconnecting") { shows(text(R.string.player_reconnecting)) }
        play("error", 1_000) { shows(text(R.string.error_unavailable_title_live)) }
    }
}
