/*
 * Drives the bouquets of the demo playlist's LIVE tab through clicks, long presses, typing and
 * drags: creating, filling, renaming, deleting and reordering them. Results are checked both on
 * screen and in what loadBouquets reads back from storage. Each test opens through App.openLive,
 * which waits for the tab's own first category load so that later clicks do not race it. Reorders
 * are confirmed by leaving edit mode and then saving, and the stored result is polled with until
 * because storage changes after the click returns.
 */
package com.bravebex.livepro

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.until
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.StartupScreen
import android.os.Looper
import com.bravebex.livepro.data.loadBouquets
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
class BouquetTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    private fun string(id: Int) = App.ctx.getString(id)

    private fun openLive() = App.openLive(compose)

    /**
     * onFirst picks one node when a text matches several, where a single-node query would fail.
     */
    private fun longClickText(s: String) = compose.onAllNodes(hasText(s)).onFirst().performTouchInput { longClick() }
    /**
     * Replaces the text of the first node that accepts text input, i.e. the field of whichever
     * dialog is open.
     */
    private fun type(s: String) = compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction()).onFirst().performTextReplacement(s)

    @Test fun bouquetsAreCreatedFilledOpenedAndEmptied() {
        openLive()
        compose.onNode(hasContentDescription(string(R.string.live_manage_bouquets))).performClick()
        compose.waitFor(text(R.string.bouquet_label_icon))
        // Nothing was typed, so the bouquet gets the default new-bouquet title the next wait looks
        // for.
        compose.onNodeWithText(string(R.string.common_create)).performClick()
        compose.waitFor(text(R.string.bouquet_new_title))
        compose.onNodeWithText(string(R.string.bouquet_new_title)).performClick()
        compose.waitFor(text(R.string.live_bouquet_empty))
        compose.onNodeWithText("Sports").performClick()
        compose.waitFor(hasText("Sport Arena 1"))
        longClickText("Sport Arena 1")
        compose.onNodeWithText(string(R.string.menu_add_to_bouquet)).performClick()
        compose.waitFor(text(R.string.bouquet_your_bouquets))
        // Several nodes carry the new-bouquet title at this point and the last is clicked; the
        // name typed next and the create-and-add button make a second bouquet holding the
        // long-pressed channel.
        compose.onAllNodes(hasText(string(R.string.bouquet_new_title))).onLast().performClick()
        type("Match night")
        compose.onNodeWithText(string(R.string.bouquet_create_add)).performClick()
        compose.waitFor(hasText("Match night"))
        compose.onNodeWithText(string(R.string.bouquet_done)).performClick()
        // Channel 201 is Sport Arena 1: both bouquets, in creation order, must hold exactly that
        // one id.
        compose.until { runBlocking { App.ctx.loadBouquets() }.map { it.name to it.channels.map { c -> c.id } } ==
            listOf(string(R.string.bouquet_new_title) to listOf(201), "Match night" to listOf(201)) }
        compose.onNodeWithText("Match night").performClick()
        compose.waitFor(hasText("Sport Arena 1"))
        longClickText("Sport Arena 1")
        compose.onNodeWithText(string(R.string.menu_remove_from_bouquet)).performClick()
        // Removing its only channel leaves Match night empty, so the empty-bouquet message shows
        // again.
        compose.waitFor(text(R.string.live_bouquet_empty))
    }

    @Test fun aBouquetIsRenamedAndDeletedAfterConfirming() {
        openLive()
        compose.onNode(hasContentDescription(string(R.string.live_manage_bouquets))).performClick()
        // Typing before Create gives the name, unlike the default title of the first test.
        type("Kids corner")
        compose.onNodeWithText(string(R.string.common_create)).performClick()
        compose.waitFor(hasText("Kids corner"))
        longClickText("Kids corner")
        compose.onNodeWithText(string(R.string.common_rename)).performClick()
        type("Family")
        compose.onNodeWithText(string(R.string.common_save)).performClick()
        compose.waitFor(hasText("Family"))
        longClickText("Family")
        compose.onNodeWithText(string(R.string.menu_delete_bouquet)).performClick()
        // Delete asks first, naming the bouquet; the empty store is checked as well as the screen.
        compose.waitFor(text(R.string.bouquet_delete_title, "Family"))
        compose.onNodeWithText(string(R.string.common_delete)).performClick()
        compose.until { compose.onAllNodes(hasText("Family")).fetchSemanticsNodes().isEmpty() }
        compose.until { runBlocking { App.ctx.loadBouquets() }.isEmpty() }
    }

    @Test fun bouquetsAreReorderedInTheCategoryEditMode() {
        openLive()
        for (name in listOf("First", "Second")) {
            compose.onNode(hasContentDescription(string(R.string.live_manage_bouquets))).performClick()
            type(name)
            compose.onNodeWithText(string(R.string.common_create)).performClick()
            compose.waitFor(hasText(name))
        }
        compose.onNode(hasContentDescription(string(R.string.cd_edit_categories))).performClick()
        // The drag is sized from a row: ten steps of 0.12 row move Second up 1.2 rows, e.g. 12 px
        // per step and 120 px in all for a 100 px row, past First.
        val rowHeight = compose.onNodeWithText("First").fetchSemanticsNode().boundsInRoot.height
        compose.onNodeWithText("Second", useUnmergedTree = true).performTouchInput {
            down(center)
            repeat(10) { moveBy(androidx.compose.ui.geometry.Offset(0f, -rowHeight * 1.2f / 10)) }
            up()
        }
        compose.onNode(hasContentDescription(string(R.string.cd_done_editing))).performClick()
        // Done ends edit mode; the save that follows writes the order the next line polls for.
        compose.onNodeWithText(string(R.string.common_save)).performClick()
        compose.until { runBlocking { App.ctx.loadBouquets() }.map { it.name } == listOf("Second", "First") }
    }

    @Test fun aBouquetsChannelsPlayAndAreReorderedInside() {
        val vm = openLive()
        compose.onNodeWithText("Sports").performClick()
        // Sports holds three channels here; destructuring takes the first two.
        compose.until { (vm.channels.value as? HomeViewModel.ChState.Ready)?.list?.size == 3 }
        val (a1, a2) = (vm.channels.value as HomeViewModel.ChState.Ready).list
        // Creating and filling the bouquet on the UI thread skips the dialogs; a1 is added before
        // a2, so the drag must swap them.
        compose.runOnUiThread { val id = vm.createBouquet("Pair", "tv"); vm.toggleChannelInBouquet(id, a1); vm.toggleChannelInBouquet(id, a2) }
        compose.waitFor(hasText("Pair"))
        compose.onNodeWithText("Pair").performClick()
        compose.waitFor(hasText("Sport Arena 2"))
        compose.onNode(hasContentDescription(string(R.string.cd_edit_channels))).performClick()
        val rowHeight = compose.onNodeWithText("Sport Arena 1").fetchSemanticsNode().boundsInRoot.height
        // the channel's logo, at the row's start, is its drag handle
        compose.onAllNodes(hasText("Sport Arena 2")).onFirst().performTouchInput {
            // x = 30 presses near the row start, on the logo, and 1.3 rows upwards moves Sport
            // Arena 2 above Sport Arena 1.
            down(androidx.compose.ui.geometry.Offset(30f, centerY))
            repeat(10) { moveBy(androidx.compose.ui.geometry.Offset(0f, -rowHeight * 1.3f / 10)) }
            up()
        }
        compose.onNode(hasContentDescription(string(R.string.cd_done_editing))).performClick()
        compose.onNodeWithText(string(R.string.common_save)).performClick()
        // The stored order after the drag and save: 202 before 201.
        compose.until { runBlocking { App.ctx.loadBouquets() }.single().channels.map { it.id } == listOf(202, 201) }
        compose.onAllNodes(hasText("Sport Arena 2")).onFirst().performClick()
        // A click on the row plays it: the mini player's channel id shows 202.
        compose.until { vm.miniPlayer.value?.channelId == 202 }
    }
}
