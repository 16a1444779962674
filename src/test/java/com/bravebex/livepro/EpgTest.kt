/*
 * Tests the programme guide of the demo playlist's LIVE tab and the reminders built on it. It
 * covers the download and matching of channels by id or name, reusing or refetching a stored guide
 * by its age, the time offset, and a failed download. It also covers the programme detail with its
 * reminder and playback buttons, and a reminder firing on the dashboard. Most tests go through
 * openNews, which waits until the view model reports the guide ready before opening News. The
 * guide's age lives in a per-profile timestamp file of epoch milliseconds, and EpgStore is used
 * directly to seed or read stored programmes.
 */
package com.bravebex.livepro

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.gone
import com.bravebex.livepro.App.until
import androidx.compose.ui.test.SemanticsMatcher
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.EpgStore
import com.bravebex.livepro.data.Reminder
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.data.saveEpgOffsetMin
import com.bravebex.livepro.data.saveReminders
import com.bravebex.livepro.data.saveStartupScreen
import com.bravebex.livepro.network.ActiveProfile
import kotlinx.coroutines.runBlocking
import com.bravebex.livepro.network.EpgProgram
import com.bravebex.livepro.ui.screens.HomeViewModel
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    /**
     * Epoch seconds, the unit of the programmes' start and stop timestamps.
     */
    private val nowSec get() = System.currentTimeMillis() / 1000
    private val timestampFile get() = File(App.ctx.filesDir, "epg_timestamp_demo.txt")
    private fun hhmm(s: Long) = Instant.ofEpochSecond(s).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
    /**
     * A guide row reads as its local HH:mm start, two spaces, then the title, e.g. "21:30  Match
     * Day".
     */
    private fun guideRow(p: EpgProgram) = hasText("${hhmm(p.startTimestamp)}  ${p.title}")

    /** Opens the LIVE tab of the demo playlist after [prepare], then the News category once the guide is loaded. */
    private fun openNews(prepare: suspend () -> Unit = {}): HomeViewModel {
        val scenario = App.openDemo(compose, StartupScreen.LIVE, prepare)
        compose.waitFor(hasText("News"))
        val vm = App.homeVm(scenario)
        // The first category selection and the guide load must both be done before News is
        // clicked.
        compose.until { vm.selectedCat.value != null && vm.epgStatus.value == HomeViewModel.EpgStatus.Ready }
        compose.waitFor(text(R.string.live_epg_loaded))
        compose.onNodeWithText("News").performClick()
        compose.waitFor(hasText("World News HD"))
        return vm
    }

    private fun programmes(vm: HomeViewModel, id: String): List<EpgProgram> {
        // Polls until the view model holds programmes for the id, so getValue below cannot fail
        // and the list is never empty.
        compose.until("guide of $id") { vm.epgData.value[id].orEmpty().isNotEmpty() }
        return vm.epgData.value.getValue(id)
    }

    @Test fun theGuideIsDownloadedMatchedByIdOrNameAndListedByDay() {
        val vm = openNews()
        // A timestamp within the last minute shows the guide was just downloaded.
        assertTrue(timestampFile.readText().toLong() > System.currentTimeMillis() - 60_000)
        // "UK| City Report" has no EPG id: it is found by its name.
        compose.until { vm.allChannels.value.any { it.id == 102 && it.epgChannelId == "citynews.uk" } }
        for (id in listOf("worldnews.uk", "citynews.uk")) {
            // The programme airing now: start inclusive, stop exclusive.
            val current = programmes(vm, id).first { it.startTimestamp <= nowSec && nowSec < it.stopTimestamp }
            compose.waitFor(hasText(current.title))
        }
        // Focusing the channel brings up its guide rows, which the waits below look for.
        compose.onNodeWithText("World News HD").performSemanticsAction(SemanticsActions.RequestFocus)
        val current = programmes(vm, "worldnews.uk").first { it.stopTimestamp > nowSec }
        compose.waitFor(guideRow(current))
        // The guide is the scrollable node holding the current row; keeping its semantics id
        // targets the same node for all three scrolls.
        val guideId = compose.onNode(hasScrollToNodeAction() and hasAnyChild(guideRow(current))).fetchSemanticsNode().id
        val guide = compose.onNode(SemanticsMatcher("the guide") { it.id == guideId })
        // Day headers for today and tomorrow must be reachable, and the list must reach the last
        // stored programme.
        guide.performScrollToNode(text(R.string.day_today))
        guide.performScrollToNode(text(R.string.day_tomorrow))
        guide.performScrollToNode(guideRow(programmes(vm, "worldnews.uk").last()))
    }

    /** A guide of one programme stored [ageMs] ago. */
    private fun cachedGuide(ageMs: Long) = suspend {
        // A programme from 10 minutes ago to 50 minutes ahead, so it is the current one whenever
        // the test runs.
        val cached = """<tv><channel id="worldnews.uk"><display-name>World News</display-name></channel>
            <programme start="${xmltvTime(nowSec - 600)}" stop="${xmltvTime(nowSec + 3000)}" channel="worldnews.uk"><title>Cached Show</title></programme></tv>"""
        EpgStore(App.ctx, "demo").replaceFromStream(cached.byteInputStream())
        // Backdates the download time by ageMs.
        timestampFile.writeText((System.currentTimeMillis() - ageMs).toString())
    }

    @Test fun aFreshGuideIsKept() {
        // One hour old: the stored guide is shown, and its timestamp, still older than 50 minutes,
        // was not rewritten.
        openNews(cachedGuide(3_600_000))
        compose.waitFor(hasText("Cached Show"))
        assertTrue(timestampFile.readText().toLong() < System.currentTimeMillis() - 3_000_000)
    }

    @Test fun aStaleGuideIsFetchedAgain() {
        // Thirteen hours old: the guide is downloaded again, the timestamp becomes current and the
        // cached programme disappears.
        openNews(cachedGuide(13 * 3_600_000))
        compose.until { timestampFile.readText().toLong() > System.currentTimeMillis() - 60_000 }
        compose.gone(hasText("Cached Show"))
    }

    /**
     * XMLTV time in UTC, e.g. epoch 0 gives "19700101000000 +0000".
     */
    private fun xmltvTime(s: Long) = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(s)) + " +0000"

    @Test fun theTimeOffsetShiftsTheGuide() {
        // An offset of 90 minutes is 5400 s: every programme in the view model must start and stop
        // exactly 5400 s after its stored copy, so a stored 20:00 start shows at 21:30.
        val vm = openNews { App.ctx.saveEpgOffsetMin(90) }
        val shifted = programmes(vm, "worldnews.uk")
        val stored = EpgStore(App.ctx, "demo").programsForChannels(listOf("worldnews.uk")).getValue("worldnews.uk")
        assertEquals(stored.map { it.startTimestamp + 5400 to it.stopTimestamp + 5400 }, shifted.map { it.startTimestamp to it.stopTimestamp })
    }

    @Test fun theGuideReportsAFailedDownload() {
        // The same steps as openDemo, but with another host; the active profile and startup screen
        // are set before the activity starts.
        runBlocking { ActiveProfile.set("demo"); App.ctx.saveStartupScreen(StartupScreen.LIVE) }
        App.start(App.profile("demo", host = "http://standard-host.example"))
        compose.waitFor(hasText("demo"))
        compose.onNodeWithText("D").performClick()
        // That host's guide download fails, and the tab says so.
        compose.waitFor(text(R.string.live_epg_failed))
    }

    @Test fun aProgrammeOpensItsDetailWithReminderWatchNowAndGoToChannel() {
        val vm = openNews()
        compose.onNodeWithText("World News HD").performSemanticsAction(SemanticsActions.RequestFocus)
        val progs = programmes(vm, "worldnews.uk")
        // The first programme still to come, which is the one offering a reminder.
        val next = progs.first { it.startTimestamp > nowSec }
        compose.waitFor(guideRow(next))
        compose.onNode(guideRow(next)).performClick()
        compose.waitFor(text(R.string.epg_badge_upcoming))
        compose.waitFor(hasText("${next.title} on World News."))
        compose.onNodeWithText(App.ctx.getString(R.string.epg_set_reminder)).performClick()
        compose.waitFor(text(R.string.epg_reminder_set))
        // Set and then cleared again, each checked in the view model's reminder list.
        assertEquals(listOf(next.title), vm.reminders.value.map { it.title })
        compose.onNodeWithText(App.ctx.getString(R.string.epg_reminder_set)).performClick()
        compose.waitFor(text(R.string.epg_set_reminder))
        assertTrue(vm.reminders.value.isEmpty())
        compose.onNodeWithText(App.ctx.getString(R.string.epg_go_to_channel)).performClick()
        compose.until { vm.miniPlayer.value?.channelId == 101 }
        // Go to channel plays 101 and focuses its row.
        compose.until { compose.onAllNodes(hasText("World News HD") and isFocused()).fetchSemanticsNodes().isNotEmpty() }

        val current = progs.first { it.startTimestamp <= nowSec && nowSec < it.stopTimestamp }
        compose.onNodeWithText("Business Today").performSemanticsAction(SemanticsActions.RequestFocus)
        // Focus goes to another channel and back, selecting World News HD's guide again before its
        // current row is clicked.
        compose.onNodeWithText("World News HD").performSemanticsAction(SemanticsActions.RequestFocus)
        compose.onNode(guideRow(current)).performClick()
        compose.waitFor(text(R.string.epg_badge_now))
        // A programme already airing gets no reminder button.
        compose.gone(text(R.string.epg_set_reminder))
        // The player is stopped, so the channel id that follows can only come from Watch now.
        vm.stopPlayer()
        compose.onNodeWithText(App.ctx.getString(R.string.epg_watch_now)).performClick()
        compose.until { vm.miniPlayer.value?.channelId == 101 }
        compose.gone(text(R.string.epg_badge_now))
    }

    @Test fun anIgnoredReminderIsDismissedAndFiresOnce() {
        App.openDemo(compose, StartupScreen.DASHBOARD) {
            // Due 5 s ago, so the watcher's next look fires it.
            App.ctx.saveReminders(listOf(Reminder(201, "Sport Arena 1", "", "arena1.de", "Match Day", nowSec - 5, "2")))
        }
        compose.waitFor(text(R.string.dash_live_events))
        App.awaitReminder(compose, "Match Day", "Sport Arena 1")
        compose.onNodeWithText(App.ctx.getString(R.string.epg_ignore)).performClick()
        compose.gone(text(R.string.epg_ignore))
        // 41 s spans two more 20-second looks; the ignored reminder must not show again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41))
        compose.waitForIdle()
        compose.gone(text(R.string.epg_ignore))
        compose.waitFor(text(R.string.dash_live_events))
    }
}
