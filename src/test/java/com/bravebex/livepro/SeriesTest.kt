/*
 * Tests the series tab of the demo playlist: hiding and filtering categories, favourites, a race
 * between category loads, the detail screen's data, and resuming an episode. openSeries reaches
 * the tab's view model through the activity's ViewModelProvider, so assertions can read its state
 * next to what the screen shows. Stored prefs are prepared before opening and read back with
 * runBlocking.
 */
package com.bravebex.livepro

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.gone
import com.bravebex.livepro.App.until
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.PlaybackPos
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.data.isFavSeries
import com.bravebex.livepro.data.loadSerCatPrefs
import com.bravebex.livepro.data.savePlaybackPos
import com.bravebex.livepro.data.saveSerCatHidden
import com.bravebex.livepro.ui.screens.SeriesViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    private fun string(id: Int) = App.ctx.getString(id)

    /** Opens the demo playlist's SERIES tab after [prepare]; returns its view model. */
    private fun openSeries(prepare: suspend () -> Unit = {}): SeriesViewModel {
        val scenario = App.openDemo(compose, StartupScreen.DASHBOARD, prepare)
        compose.waitFor(text(R.string.content_series))
        compose.onNodeWithText(string(R.string.content_series)).performClick()
        compose.waitFor(hasText("Crime"))
        var vm: SeriesViewModel? = null
        // The provider returns the screen's own instance only because the key matches the one the
        // screen uses; another key would create a new, separate view model. onActivity runs the
        // block before returning, so vm is set here.
        scenario.onActivity { vm = ViewModelProvider(it)["series_demo", SeriesViewModel::class.java] }
        return vm!!
    }

    /**
     * "Crime" can match more than one node, so the first is clicked.
     */
    private fun openCrime() {
        compose.onAllNodes(hasText("Crime")).onFirst().performClick()
        compose.waitFor(hasText("Northern Lights"))
    }

    @Test fun theCategoriesAreBrowsedFilteredEditedAndASeriesFavoured() {
        // Comedy is stored as hidden before the tab opens, so it must be absent at first.
        val vm = openSeries { App.ctx.saveSerCatHidden(setOf("Comedy")) }
        compose.waitFor(text(R.string.cat_favorites)); compose.waitFor(text(R.string.cat_recently_watched))
        assertTrue(compose.onAllNodes(hasText("Comedy")).fetchSemanticsNodes().isEmpty())
        openCrime()
        // The last node that takes text input is used as the filter. "zzz" hides every series;
        // clearing it brings them back.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("zzz")
        compose.gone(hasText("Northern Lights"))
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()

        // Edit: Comedy shows again with its eye; showing it and saving stores it.
        compose.onNode(hasContentDescription(string(R.string.cd_edit_categories))).performClick()
        // Editing mode turns on in the view model, and hidden categories are then listed again.
        compose.until { vm.editingCats.value }
        compose.waitFor(hasText("Comedy"))
        // The last hide control belongs to Comedy, the hidden one listed in edit mode.
        compose.onAllNodes(hasContentDescription(string(R.string.menu_hide_category))).onLast().performClick()
        App.back(compose)
        compose.onNodeWithText(string(R.string.common_save)).performClick()
        // The second element of the stored pair is the hidden set, which must be empty after
        // saving.
        compose.until { runBlocking { App.ctx.loadSerCatPrefs() }.second.isEmpty() }
        compose.waitFor(hasText("Comedy"))

        openCrime()
        // A long press on a series adds it to favourites, stored for id 701.
        compose.onNodeWithText("Northern Lights").performTouchInput { longClick() }
        compose.waitFor(text(R.string.toast_added_favorites))
        assertTrue(runBlocking { App.ctx.isFavSeries(701) })
        compose.onNodeWithText(string(R.string.cat_favorites)).performClick()
        compose.waitFor(hasText("Northern Lights"))
    }

    @Test fun aCategoryChosenWhileTheEarlierOneStillLoadsKeepsItsOwnList() {
        val vm = openSeries()
        // Comedy is chosen first, and Crime is picked while Comedy's answer is still pending.
        compose.onNodeWithText("Comedy").performClick() // the portal answers it 1.5 s late
        openCrime()
        // 2.5 s is longer than Comedy's 1.5 s delay, so its late answer has arrived. The list must
        // still be Crime's alone, series 701, with no Office Hours from the late answer.
        Thread.sleep(2_500); compose.waitForIdle()
        assertEquals(listOf(701), (vm.series.value as SeriesViewModel.SeriesState.Ready).list.map { it.seriesId })
        compose.gone(hasText("Office Hours"))
    }

    @Test fun theDetailShowsSeasonsAndEpisodesWithTmdbsNamesAndBackReturnsToTheTab() {
        val vm = openSeries()
        openCrime()
        compose.onNodeWithText("Northern Lights").performClick()
        compose.waitFor(hasText("A detective returns north.", substring = true))
        // TMDB's cast (Ana Berg) stands in for the portal's (Ana Berg, Tom Lind).
        compose.waitFor(hasText("Ana Berg", substring = true))
        // Tom Lind, found only in the portal's cast, must not show.
        compose.gone(hasText("Tom Lind", substring = true))
        compose.waitFor(text(R.string.detail_season, 1)); compose.waitFor(text(R.string.detail_season, 2))
        compose.waitFor(hasText("Pilot", substring = true))
        // The portal gives episode 2 no title: TMDB's name and overview show.
        compose.waitFor(hasText("The Ice", substring = true))
        compose.onNode(hasText("The Ice", substring = true)).performScrollTo()
        compose.waitFor(hasText("A body in the ice.", substring = true))
        compose.waitFor(text(R.string.detail_watch_now))
        compose.onNode(hasContentDescription(string(R.string.cd_favorite))).performClick()
        compose.until { runBlocking { App.ctx.isFavSeries(701) } }
        App.back(compose)
        compose.waitFor(hasText("Northern Lights"))
        // Back restores the tab on category "20", and the last clicked series is still 701.
        assertEquals("20", vm.selectedCat.value?.id)
        assertEquals(701, vm.lastClickedSeriesId)
    }

    @Test fun anEpisodeWatchedPartWayIsOfferedToContinueOnItsSeason() {
        // A position of 30 000 of 3 000 000 ms is stored under VOD_7022 before opening. The detail
        // then offers Frost to continue, and that season does not show Pilot.
        openSeries { App.ctx.savePlaybackPos("VOD_7022", PlaybackPos(30_000, 3_000_000)) }
        openCrime()
        compose.onNodeWithText("Northern Lights").performClick()
        compose.waitFor(text(R.string.detail_continue_watching))
        compose.waitFor(hasText("Frost", substring = true))
        compose.gone(hasText("Pilot", substring = true))
    }
}
