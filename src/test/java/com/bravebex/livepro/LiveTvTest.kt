/*
 * Robolectric UI tests of the live TV screen. App.openLive opens it and returns the HomeViewModel,
 * whose channels, miniPlayer and reconnecting values the tests read alongside what is drawn. The
 * tests click categories and channels and use the category and channel edit modes. They then check
 * both the rendered list and what loadLiveCatPrefs and loadChannelPrefs read back. Where playback
 * depends on tasks posted to the main thread, tests step Robolectric's main looper by hand in
 * bounded loops instead of only waiting on the clock.
 */
package com.bravebex.livepro

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.bravebex.livepro.App.gone
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.until
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.StartupScreen
import android.os.Looper
import com.bravebex.livepro.data.loadChannelPrefs
import com.bravebex.livepro.data.loadLiveCatPrefs
import com.bravebex.livepro.data.loadRecentByType
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.data.saveWatchHistoryItem
import com.bravebex.livepro.network.buildLiveUrl
import com.bravebex.livepro.ui.screens.HomeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    private fun string(id: Int) = App.ctx.getString(id)

    private fun openLive() = App.openLive(compose)

    /**
     * The virtual categories Favorites and Recently watched are shown along with the portal's, and
     * Favorites starts empty. Sports must then list both Sport Arena 1 and Broken Feed.
     */
    @Test fun theCategoriesListTheVirtualOnesThenThePortalsAndShowTheirChannels() {
        openLive()
        compose.waitFor(text(R.string.cat_favorites))
        compose.waitFor(text(R.string.cat_recently_watched))
        compose.waitFor(hasText("News"))
        compose.onNodeWithText(string(R.string.cat_favorites)).performClick()
        compose.waitFor(text(R.string.live_no_fav_channels))
        compose.onNodeWithText("Sports").performClick()
        compose.waitFor(hasText("Sport Arena 1")); compose.waitFor(hasText("Broken Feed"))
    }

    /**
     * Kids is clicked first and Sports second, so the slow Kids reply arrives after Sports is
     * already shown. The view model must still hold Sports' ids 201, 202 and 203, and no Kids
     * channel may be drawn.
     */
    @Test fun aCategoryChosenWhileTheEarlierOneStillLoadsKeepsItsOwnChannels() {
        val vm = openLive()
        compose.onNodeWithText("Kids").performClick() // the portal answers it 1.5 s late
        compose.onNodeWithText("Sports").performClick()
        compose.waitFor(hasText("Sport Arena 1"))
        // This real-time sleep lasts longer than the late Kids reply, giving it the chance to
        // arrive and overwrite the list. waitForIdle then lets any resulting recomposition finish
        // before the check.
        Thread.sleep(2_500); compose.waitForIdle()
        assertEquals(listOf(201, 202, 203), (vm.channels.value as HomeViewModel.ChState.Ready).list.map { it.id })
        compose.gone(hasText("Cartoon Planet"))
    }

    /**
     * The first click starts the mini player on buildLiveUrl(201). A second click on the name
     * enters fullscreen; onFirst is used because the name may now appear more than once. Next
     * channel must switch to 202, and exiting fullscreen must clear the isFullscreen flag.
     */
    @Test fun aChannelPlaysInTheMiniPlayerThenFullscreenAndBack() {
        val vm = openLive()
        compose.onNodeWithText("Sports").performClick()
        compose.waitFor(hasText("Sport Arena 1"))
        compose.onNodeWithText("Sport Arena 1").performClick()
        compose.until { vm.miniPlayer.value != null }
        assertEquals(buildLiveUrl(201), vm.miniPlayer.value!!.url)
        compose.onAllNodes(hasText("Sport Arena 1")).onFirst().performClick()
        compose.waitFor(hasContentDescription(string(R.string.cd_exit_fullscreen)))
        compose.onNode(hasContentDescription(string(R.string.cd_next_channel))).performClick()
        compose.until { vm.miniPlayer.value?.channelId == 202 }
        compose.onNode(hasContentDescription(string(R.string.cd_exit_fullscreen))).performClick()
        compose.until { vm.miniPlayer.value?.isFullscreen == false }
    }

    /**
     * Taps the first favourite icon in the Sports list, which must belong to Sport Arena 1, since
     * Favorites is then expected to list that channel.
     */
    @Test fun aFavouriteChannelIsToastedAndListedUnderFavorites() {
        openLive()
        compose.onNodeWithText("Sports").performClick()
        compose.waitFor(hasText("Sport Arena 1"))
        compose.onAllNodes(hasContentDescription(string(R.string.cd_favorite))).onFirst().performClick()
        compose.waitFor(text(R.string.toast_added_favorites))
        compose.onNodeWithText(string(R.string.cat_favorites)).performClick()
        // The empty-favourites text must disappear first, because the list loads only after the
        // category switch.
        compose.waitUntil(10_000) { compose.onAllNodes(text(R.string.live_no_fav_channels)).fetchSemanticsNodes().isEmpty() }
        compose.waitFor(hasText("Sport Arena 1"))
    }

    /**
     * The first pass hides Kids and then discards on back, so Kids stays. The second pass hides
     * Kids again, ends with Done and saves. Kids must then leave the list, and the stored hidden
     * set must be exactly Kids.
     */
    @Test fun categoriesAreHiddenInTheEditModeAndKeptOnlyWhenSaved() {
        openLive()
        compose.onNode(hasContentDescription(string(R.string.cd_edit_categories))).performClick()
        // Favorites, Recently watched, News, Sports, Kids: the fifth eye is Kids'
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription(string(R.string.menu_hide_category))).fetchSemanticsNodes().size == 5 }
        // Index 4 follows the five-row order given in the comment above.
        compose.onAllNodes(hasContentDescription(string(R.string.menu_hide_category)))[4].performClick()
        App.back(compose)
        compose.waitFor(text(R.string.live_save_title))
        compose.onNodeWithText(string(R.string.common_discard)).performClick()
        compose.waitFor(hasText("Kids"))
        compose.onNode(hasContentDescription(string(R.string.cd_edit_categories))).performClick()
        compose.onAllNodes(hasContentDescription(string(R.string.menu_hide_category)))[4].performClick()
        compose.onNode(hasContentDescription(string(R.string.cd_done_editing))).performClick()
        compose.onNodeWithText(string(R.string.common_save)).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Kids")).fetchSemanticsNodes().isEmpty() }
        // loadLiveCatPrefs returns a pair whose second item is the hidden set. It is polled
        // because the write may finish after the list has already updated.
        compose.until { runBlocking { App.ctx.loadLiveCatPrefs().second } == setOf("Kids") }
    }

    /**
     * A long press opens the channel options menu, and Hide channel must remove Business Today
     * from the News list within 5 seconds.
     */
    @Test fun theChannelMenuHidesAChannel() {
        openLive()
        compose.onNodeWithText("News").performClick()
        compose.waitFor(hasText("Business Today"))
        compose.onNodeWithText("Business Today").performTouchInput { longClick() }
        compose.waitFor(text(R.string.menu_channel_options))
        compose.onNodeWithText(string(R.string.menu_hide_channel)).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Business Today")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Plays channel 203, the Sports entry the test names broken, by calling the view model
     * directly on the UI thread. It then steps the main looper in 500 ms slices for 60 rounds,
     * about 30 seconds of looper time. Finally it requires both the reconnecting flag and the
     * reconnecting text.
     */
    @Test fun aFailingStreamReconnects() {
        val vm = openLive()
        compose.onNodeWithText("Sports").performClick()
        compose.until { (vm.channels.value as? HomeViewModel.ChState.Ready)?.list?.any { it.id == 203 } == true }
        val broken = (vm.channels.value as HomeViewModel.ChState.Ready).list.first { it.id == 203 }
        compose.runOnUiThread { vm.onChannelRowClick(broken) }
        repeat(60) {
            // idleFor runs the tasks posted to Robolectric's main looper within the next 500 ms of
            // its clock, which real-time waiting alone would not run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); compose.waitForIdle()
            if (vm.reconnecting.value) return@repeat
            Thread.sleep(50)
        }
        assertEquals(true, vm.reconnecting.value)
        compose.waitFor(text(R.string.player_reconnecting))
    }

    /**
     * The same looper stepping, 250 ms over 80 rounds, lets the history write complete. The LIVE
     * recent list must then hold only Sport Arena 1, the heartbeat log must record its start, and
     * Recently watched must show it.
     */
    @Test fun watchingAChannelSavesItToRecentlyWatchedAndTellsThePanel() {
        openLive()
        compose.onNodeWithText("Sports").performClick()
        compose.waitFor(hasText("Sport Arena 1"))
        compose.onNodeWithText("Sport Arena 1").performClick()
        repeat(80) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); compose.waitForIdle()
            if (runBlocking { App.ctx.loadRecentByType("LIVE") }.isNotEmpty()) return@repeat
            Thread.sleep(50)
        }
        assertEquals(listOf("Sport Arena 1"), runBlocking { App.ctx.loadRecentByType("LIVE") }.map { it.title })
        // The test expects a channel start to appear in App.heartbeats as "start:" followed by the
        // channel title.
        compose.waitUntil(10_000) { "start:Sport Arena 1" in App.heartbeats() }
        compose.onNodeWithText(string(R.string.cat_recently_watched)).performClick()
        compose.waitFor(hasText("Sport Arena 1"))
    }

    /**
     * The history entry points at channel 202's live URL, so the LAST_CHANNEL startup setting must
     * reopen 202 in the mini player without any click. The view model is fetched from the scenario
     * once Sports shows.
     */
    @Test fun theLastChannelStartupSettingReopensIt() {
        val scenario = App.openDemo(compose, StartupScreen.LAST_CHANNEL) {
            App.ctx.saveWatchHistoryItem(WatchHistoryItem("Sport Arena 2", "", buildLiveUrl(202), "LIVE", 1, "2"))
        }
        compose.waitFor(hasText("Sports"))
        val vm = App.homeVm(scenario)
        compose.until { vm.miniPlayer.value?.channelId == 202 }
    }

    /**
     * Sports has three channels, so three hide icons appear, and index 2 hides Broken Feed. After
     * saving, loadChannelPrefs("Sports") must report Broken Feed as the only hidden name.
     */
    @Test fun channelsAreHiddenInTheirEditModeAndKeptWhenSaved() {
        openLive()
        compose.onNodeWithText("Sports").performClick()
        compose.waitFor(hasText("Broken Feed"))
        compose.onNode(hasContentDescription(string(R.string.cd_edit_channels))).performClick()
        compose.until { compose.onAllNodes(hasContentDescription(string(R.string.menu_hide_channel))).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(hasContentDescription(string(R.string.menu_hide_channel)))[2].performClick()
        compose.onNode(hasContentDescription(string(R.string.cd_done_editing))).performClick()
        compose.onNodeWithText(string(R.string.common_save)).performClick()
        compose.until { compose.onAllNodes(hasText("Broken Feed")).fetchSemanticsNodes().isEmpty() }
        compose.until { runBlocking { App.ctx.loadChannelPrefs("Sports").second } == setOf("Broken Feed") }
    }

    /**
     * Back from fullscreen must only shrink the player, so the Sports category is still on screen
     * afterwards.
     */
    @Test fun backLeavesFullscreenForTheChannelList() {
        val vm = openLive()
        compose.onNodeWithText("Sports").performClick()
        compose.waitFor(hasText("Sport Arena 2"))
        compose.onNodeWithText("Sport Arena 2").performClick()
        compose.until { vm.miniPlayer.value != null }
        compose.onAllNodes(hasText("Sport Arena 2")).onFirst().performClick()
        compose.until { vm.miniPlayer.value?.isFullscreen == true }
        App.back(compose)
        compose.until { vm.miniPlayer.value?.isFullscreen == false }
        compose.waitFor(hasText("Sports"))
    }

    /**
     * Drags Kids up by 2.2 row heights in ten steps, measuring the row height from Sports, which
     * is enough to pass both rows above it. For example, with 48-pixel rows each step moves about
     * 10.6 pixels, 105.6 in all. After saving, the stored order must put Kids first.
     */
    @Test fun aCategoryDraggedInTheEditModeKeepsItsNewPlace() {
        openLive()
        compose.onNode(hasContentDescription(string(R.string.cd_edit_categories))).performClick()
        compose.waitFor(hasText("Kids"))
        val rowHeight = compose.onNodeWithText("Sports").fetchSemanticsNode().boundsInRoot.height
        compose.onNodeWithText("Kids", useUnmergedTree = true).performTouchInput {
            down(center)
            repeat(10) { moveBy(androidx.compose.ui.geometry.Offset(0f, -rowHeight * 2.2f / 10)) }
            up()
        }
        compose.onNode(hasContentDescription(string(R.string.cd_done_editing))).performClick()
        compose.onNodeWithText(string(R.string.common_save)).performClick()
        // The stored order holds only the three portal names, not the virtual categories.
        compose.until { runBlocking { App.ctx.loadLiveCatPrefs().first } == listOf("Kids", "News", "Sports") }
    }
}
