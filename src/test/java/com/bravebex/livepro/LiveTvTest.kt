package com.bravebex.livepro

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.data.removeProfile
import com.bravebex.livepro.data.saveStartupScreen
import com.bravebex.livepro.network.ActiveProfile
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

    /** The player's work is posted to the main looper, which waitForIdle (not waitUntil) runs. */
    private fun until(cond: () -> Boolean) {
        repeat(100) { compose.waitForIdle(); if (cond()) return; Thread.sleep(100) }
        error("condition not met")
    }

    /** Opens the demo playlist on the LIVE tab; returns the Home view model the screen uses. */
    private fun openLive(): HomeViewModel {
        runBlocking {
            App.ctx.removeProfile("demo")
            ActiveProfile.set("demo")
            App.ctx.saveStartupScreen(StartupScreen.LIVE)
        }
        val scenario = App.start(App.profile("demo"))
        compose.waitFor(hasText("demo"))
        compose.onNodeWithText("D").performClick()
        compose.waitFor(hasText("Sports"))
        var vm: HomeViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)["home_demo", HomeViewModel::class.java] }
        return vm!!
    }

    @Test fun theCategoriesListTheVirtualOnesThenThePortalsAndShowTheirChannels() {
        openLive()
        compose.waitFor(text(R.string.cat_favorites))
        compose.waitFor(text(R.string.cat_recently_watched))
        compose.waitFor(hasText("News")); compose.waitFor(hasText("Kids"))
        compose.onNodeWithText(string(R.string.cat_favorites)).performClick()
        compose.waitFor(text(R.string.live_no_fav_channels))
        compose.onNodeWithText("Sports").performClick()
        compose.waitFor(hasText("Sport Arena 2")); compose.waitFor(hasText("Broken Feed"))
    }

    @Test fun aChannelPlaysInTheMiniPlayerThenFullscreenAndBack() {
        val vm = openLive()
        compose.onNodeWithText("Sports").performClick()
        compose.waitFor(hasText("Sport Arena 1"))
        compose.onNodeWithText("Sport Arena 1").performClick()
        until { vm.miniPlayer.value != null }
        assertEquals(buildLiveUrl(201), vm.miniPlayer.value!!.url)
        compose.onAllNodes(hasText("Sport Arena 1")).onFirst().performClick()
        compose.waitFor(hasContentDescription(string(R.string.cd_exit_fullscreen)))
        compose.onNode(hasContentDescription(string(R.string.cd_next_channel))).performClick()
        until { vm.miniPlayer.value?.channelId == 202 }
        compose.onNode(hasContentDescription(string(R.string.cd_exit_fullscreen))).performClick()
        until { vm.miniPlayer.value?.isFullscreen == false }
    }

    @Test fun aFavouriteChannelIsToastedAndListedUnderFavorites() {
        openLive()
        compose.onNodeWithText("Sports").performClick()
        compose.waitFor(hasText("Sport Arena 2"))
        compose.onAllNodes(hasContentDescription(string(R.string.cd_favorite))).onFirst().performClick()
        compose.waitFor(text(R.string.toast_added_favorites))
        compose.onNodeWithText(string(R.string.cat_favorites)).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(text(R.string.live_no_fav_channels)).fetchSemanticsNodes().isEmpty() }
        compose.waitFor(hasText("Sport Arena 1"))
    }
}
