/*
 * Robolectric UI tests of the movies tab. openMovies opens the demo profile, switches to Movies
 * and returns the MoviesViewModel kept under the "movies_demo" key, so tests can check its state
 * alongside the screen. Tests seed hidden categories, playback positions or favourites before
 * opening. They then browse, search, favourite, reorder and hide categories and open details,
 * checking what the data functions read back. Late portal replies are covered by real-time sleeps,
 * after which the later choice must still be the one shown.
 */
package com.bravebex.livepro

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.ViewModelProvider
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.gone
import com.bravebex.livepro.App.until
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.PlaybackPos
import com.bravebex.livepro.data.FavoriteMovie
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.data.isFavMovie
import com.bravebex.livepro.data.loadFavMovies
import com.bravebex.livepro.data.loadMovCatPrefs
import com.bravebex.livepro.data.saveMovCatHidden
import com.bravebex.livepro.data.savePlaybackPos
import com.bravebex.livepro.data.toggleFavMovie
import com.bravebex.livepro.ui.screens.MoviesViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoviesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    private fun string(id: Int) = App.ctx.getString(id)

    /** Opens the demo playlist's MOVIES tab after [prepare]; returns its view model. */
    private fun openMovies(prepare: suspend () -> Unit = {}): MoviesViewModel {
        val scenario = App.openDemo(compose, StartupScreen.DASHBOARD, prepare)
        compose.waitFor(text(R.string.content_movies))
        compose.onNodeWithText(string(R.string.content_movies)).performClick()
        compose.waitFor(hasText("Action"))
        var vm: MoviesViewModel? = null
        // ViewModelProvider returns the screen's existing instance only when this key matches the
        // one the screen used; any other key would create a fresh model.
        scenario.onActivity { vm = ViewModelProvider(it)["movies_demo", MoviesViewModel::class.java] }
        return vm!!
    }

    private fun openAction() {
        compose.onNodeWithText("Action").performClick()
        compose.waitFor(hasText("Silent Harbor (2021)"))
    }

    /**
     * allCats lists the two virtual ids and then all four portal ids, including the hidden
     * Documentary, yet Documentary must not be drawn. The seeded position for VOD_501, 60 s of 120
     * s, must reach positions. Typing "steel" must then filter out Silent Harbor.
     */
    @Test fun theCategoriesAndAPosterGridWithProgressAreBrowsedAndFiltered() {
        val vm = openMovies {
            App.ctx.saveMovCatHidden(setOf("Documentary"))
            App.ctx.savePlaybackPos("VOD_501", PlaybackPos(60_000, 120_000))
        }
        assertEquals(listOf("__fav_movies__", "__recent_movies__", "10", "11", "12", "13"), vm.allCats.value.map { it.id })
        compose.waitFor(text(R.string.cat_favorites)); compose.waitFor(text(R.string.cat_recently_watched))
        compose.waitFor(hasText("Drama"))
        assertTrue(compose.onAllNodes(hasText("Documentary")).fetchSemanticsNodes().isEmpty())
        openAction()
        compose.waitFor(hasText("Steel Horizon"))
        // positions is read with the same "VOD_" plus id key used when the position was seeded.
        compose.until { vm.positions.value["VOD_501"]?.positionMs == 60_000L }
        // The search field is taken to be the last node on screen that accepts text.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("steel")
        compose.gone(hasText("Silent Harbor (2021)"))
        compose.waitFor(hasText("Steel Horizon"))
        compose.onNodeWithText(string(R.string.cat_favorites)).performClick()
        compose.waitFor(text(R.string.movies_no_favorites))
        compose.onNodeWithText(string(R.string.cat_recently_watched)).performClick()
        compose.waitFor(text(R.string.content_nothing_watched))
    }

    /**
     * Documentary is clicked first and Action second. After waiting past the slow reply, the list
     * must still be Action's ids 501 and 502, and Documentary's Deep Blue Planet must not show.
     */
    @Test fun aCategoryChosenWhileTheEarlierOneStillLoadsKeepsItsOwnList() {
        val vm = openMovies()
        compose.onNodeWithText("Documentary").performClick() // the portal answers it 1.5 s late
        openAction()
        Thread.sleep(2_500); compose.waitForIdle()
        assertEquals(listOf(501, 502), (vm.movies.value as MoviesViewModel.MoviesState.Ready).list.map { it.id })
        compose.gone(hasText("Deep Blue Planet"))
    }

    /**
     * Steel Horizon is made a favourite before opening so that Favorites lists it. After the movie
     * is focused and back is pressed, focus must land on the Favorites category row.
     */
    @Test fun backFromTheGridOfTheFirstCategoryFocusesThatCategory() {
        openMovies { App.ctx.toggleFavMovie(FavoriteMovie(502, "Steel Horizon", "")) }
        compose.onNodeWithText(string(R.string.cat_favorites)).performClick()
        compose.waitFor(hasText("Steel Horizon"))
        compose.onNodeWithText("Steel Horizon").requestFocus()
        compose.waitForIdle() // the grid's Back handler turns on with its focus
        App.back(compose)
        // The node must match both the Favorites text and isFocused.
        compose.until("favorites focused") { compose.onAllNodes(text(R.string.cat_favorites) and isFocused()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Classics must show the empty-category text instead of an error.
     */
    @Test fun aCategoryThePortalFailsToListShowsNothingToBrowse() {
        openMovies()
        compose.onNodeWithText("Classics").performClick()
        // The portal's reader turns a failed request into an empty list.
        compose.waitFor(text(R.string.movies_empty_category))
    }

    /**
     * The test makes three passes. First it moves Action below Drama, hides Documentary and saves.
     * Then it edits again, long-presses Drama and discards. Finally it hides Drama from its menu
     * outside edit mode, where no save dialog is involved. Before the first pass the order is
     * Action, Drama, Documentary, Classics.
     */
    @Test fun categoriesAreHiddenAndReorderedThenSavedOrDiscarded() {
        val vm = openMovies()
        // The menu's Move grabs the category; D-pad down moves it below the next.
        compose.onNodeWithText("Action").performTouchInput { longClick() }
        compose.waitFor(text(R.string.menu_move_reorder))
        compose.onNodeWithText(string(R.string.menu_move_reorder)).performClick()
        compose.until { vm.editingCats.value }
        // The grabbed category holds focus, so one DirectionDown moves Action from before Drama to
        // after it.
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionDown) }
        compose.onNodeWithText("Documentary").performTouchInput { longClick() }
        // Two back presses are needed before the save dialog appears.
        App.back(compose); App.back(compose)
        compose.waitFor(text(R.string.live_save_title))
        compose.onNodeWithText(string(R.string.common_save)).performClick()
        compose.until { !vm.editingCats.value }
        // drop(2) skips the two entries stored ahead of the portal categories, so only the portal
        // names are compared.
        compose.until("order saved") { runBlocking { App.ctx.loadMovCatPrefs() }.first.drop(2) == listOf("Drama", "Action", "Documentary", "Classics") }
        compose.until("hidden saved") { runBlocking { App.ctx.loadMovCatPrefs() }.second == setOf("Documentary") }
        compose.gone(hasText("Documentary"))

        compose.onNode(hasContentDescription(string(R.string.cd_edit_categories))).performClick()
        compose.until { vm.editingCats.value }
        compose.onNodeWithText("Drama").performTouchInput { longClick() }
        App.back(compose)
        compose.onNodeWithText(string(R.string.common_discard)).performClick()
        compose.until { !vm.editingCats.value }
        // Discarding must leave the hidden set as it was saved before, without Drama.
        assertEquals(setOf("Documentary"), runBlocking { App.ctx.loadMovCatPrefs() }.second)

        // Outside edit mode, Hide in the menu writes at once and adds Drama to the stored hidden
        // set.
        compose.onNodeWithText("Drama").performTouchInput { longClick() }
        compose.onNodeWithText(string(R.string.menu_hide_category)).performClick()
        compose.gone(hasText("Drama"))
        compose.until("hidden saved") { runBlocking { App.ctx.loadMovCatPrefs() }.second == setOf("Documentary", "Drama") }
    }

    /**
     * A long press on a poster in the grid adds it to favourites, confirmed by the toast.
     * Favorites must then show it without Silent Harbor.
     */
    @Test fun aFavouriteMovieIsToastedAndListedUnderFavorites() {
        openMovies()
        openAction()
        compose.onNodeWithText("Steel Horizon").performTouchInput { longClick() }
        compose.waitFor(text(R.string.toast_added_favorites))
        compose.onNodeWithText(string(R.string.cat_favorites)).performClick()
        compose.waitFor(hasText("Steel Horizon"))
        compose.gone(hasText("Silent Harbor (2021)"))
    }

    /**
     * Opening Silent Harbor must show its plot, two cast names, genre, year and rating.
     * Favouriting from the detail must store tmdbId 9001 with movie 501. Back must return to the
     * Action grid, with lastClickedMovieId 501 and category "10" still selected.
     */
    @Test fun theDetailShowsThePortalsAndTmdbsInformationAndBackReturnsToTheMovie() {
        val vm = openMovies()
        openAction()
        compose.onNodeWithText("Silent Harbor (2021)").performClick()
        // A substring match is used because each value may sit inside a longer label.
        for (t in listOf("A harbour town keeps a secret.", "Eva Holm", "Ana Berg", "Thriller", "2021", "7.4")) compose.waitFor(hasText(t, substring = true))
        compose.onNode(hasContentDescription(string(R.string.cd_favorite))).performClick()
        compose.until { runBlocking { App.ctx.isFavMovie(501) } }
        assertEquals(9001, runBlocking { App.ctx.loadFavMovies() }.single().tmdbId)
        App.back(compose)
        compose.waitFor(hasText("Steel Horizon"))
        assertEquals(501, vm.lastClickedMovieId)
        assertEquals("10", vm.selectedCat.value?.id)

        // TMDB knows nothing of this one: the portal's own information shows.
        compose.onNodeWithText("Drama").performClick()
        compose.waitFor(hasText("The Long Winter"))
        compose.onNodeWithText("The Long Winter").performClick()
        compose.waitFor(text(R.string.detail_watch_now))
        compose.waitFor(hasText("8.0"))
    }

    /**
     * Deep Blue Planet's detail is opened first and its info arrives late. Silent Harbor is opened
     * before that reply comes in. After a 3.5 s wait, Silent Harbor's detail must still be shown
     * and the other plot must not have replaced it.
     */
    @Test fun aMovieOpenedWhileTheEarlierOneStillLoadsShowsItsOwnDetail() {
        openMovies()
        compose.onNodeWithText("Documentary").performClick()
        compose.waitFor(hasText("Deep Blue Planet"))
        compose.onNodeWithText("Deep Blue Planet").performClick() // the portal answers its info 3 s late
        compose.waitFor(text(R.string.detail_watch_now))
        App.back(compose)
        openAction()
        compose.onNodeWithText("Silent Harbor (2021)").performClick()
        compose.waitFor(hasText("A harbour town keeps a secret.", substring = true))
        // The sleep outlasts the delayed reply noted at the Deep Blue Planet click.
        Thread.sleep(3_500); compose.waitForIdle()
        compose.waitFor(hasText("Silent Harbor (2021)"))
        compose.gone(hasText("Life below the waves.", substring = true))
    }
}
