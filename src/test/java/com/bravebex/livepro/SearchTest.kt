/*
 * Tests search over the demo playlist's channels, movies and series: matching, opening results,
 * retry after a failed index, and per-profile indexes. The index is polled by the view model, so
 * await idles the main looper 400 ms per check. type replaces the whole query each time.
 * openSearch returns the scenario from App.openDemo so a test can reach the Home view model.
 */
package com.bravebex.livepro

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bravebex.livepro.App.text
import com.bravebex.livepro.App.gone
import com.bravebex.livepro.App.until
import com.bravebex.livepro.App.waitFor
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.network.Session
import com.bravebex.livepro.network.buildLiveUrl
import com.bravebex.livepro.ui.screens.HomeViewModel
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = App.closeAfterTest()

    private fun string(id: Int) = App.ctx.getString(id)
    /** Waits for [m], letting the main looper's clock run: the view model polls the index every 400 ms. */
    private fun await(m: SemanticsMatcher) = compose.until(m.description) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Replaces the field's text, so each query stands alone instead of appending to the last.
     */
    private fun type(q: String) = compose.onNode(hasSetTextAction()).performTextReplacement(q)

    /** Opens the demo playlist's Home and its search; waits for the index. */
    private fun openSearch(beforeSearch: () -> Unit = {}) = App.openDemo(compose, StartupScreen.DASHBOARD).also {
        // The update banner is dismissed first. beforeSearch then runs, and only then is search
        // opened.
        App.dismissUpdateBanner(compose)
        beforeSearch()
        compose.onNode(hasContentDescription(string(R.string.search_hint))).performClick()
    }

    @Test fun aQueryListsMatchingChannelsMoviesAndSeriesIgnoringAccentsAndCase() {
        openSearch()
        // The hint shows once the index is ready to be queried.
        await(text(R.string.search_hint))
        type("ARENA")
        compose.waitFor(hasText("Sport Arena 1")); compose.waitFor(hasText("Sport Arena 2"))
        // "nörthern" must still match Northern Lights. The arena results from the earlier "ARENA"
        // must then be gone.
        type("nörthern")
        compose.waitFor(hasText("Northern Lights"))
        compose.gone(hasText("Sport Arena 1"))
        type("Silent")
        compose.waitFor(hasText("Silent Harbor (2021)"))
        type("zzzz")
        // With nothing found, the message names the query.
        compose.waitFor(text(R.string.search_no_results, "zzzz"))
        compose.onNode(hasContentDescription(string(R.string.search_clear))).performClick()
        await(text(R.string.search_hint))
    }

    @Test fun resultsOpenTheChannelOnLiveAndTheMovieAndSeriesDetails() {
        // The scenario is kept so the Home view model can be read later.
        val scenario = openSearch()
        await(text(R.string.search_hint))
        type("silent")
        await(hasText("Silent Harbor (2021)"))
        compose.onNodeWithText("Silent Harbor (2021)").performClick()
        compose.waitFor(text(R.string.detail_watch_now))
        App.back(compose)
        type("northern")
        await(hasText("Northern Lights"))
        compose.onNodeWithText("Northern Lights").performClick()
        // A season header shows that the series detail opened, not the movie's.
        compose.waitFor(text(R.string.detail_season, 1))
        App.back(compose)
        type("arena 2")
        await(hasText("Sport Arena 2"))
        compose.onNodeWithText("Sport Arena 2").performClick()
        compose.waitFor(hasText("Sports"))
        val vm: HomeViewModel = App.homeVm(scenario)
        // Opening a channel result moves Live to category "2", plays stream 202 in the mini-player
        // and focuses its row.
        compose.until { vm.selectedCat.value?.id == "2" }
        // The chosen channel plays in the mini-player, its row focused.
        compose.until("plays") { vm.miniPlayer.value?.url == buildLiveUrl(202) }
        compose.until("focused") { compose.onAllNodes(hasText("Sport Arena 2") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aFailedIndexOffersRetry() {
        // The offline host is set before search opens, so the index build fails.
        openSearch { Session.set("http://offline-host.example", "demo", "demo123") }
        await(text(R.string.search_index_failed))
        // The host is restored before Retry, so the second build succeeds.
        Session.set("http://premium-backup.example", "demo", "demo123")
        compose.onNodeWithText(string(R.string.search_retry)).performClick()
        await(text(R.string.search_hint))
        type("cartoon")
        compose.waitFor(hasText("Cartoon Planet"))
    }

    @Test fun anotherProfileGetsItsOwnIndex() {
        // Each run starts the app with both profiles, picks one by its initial and searches
        // "office".
        fun searchAs(initial: String) = App.start(App.profile("demo"), App.profile("family")).also {
            compose.waitFor(hasText("family"))
            compose.onNodeWithText(initial).performClick()
            App.dismissUpdateBanner(compose)
            compose.onNode(hasContentDescription(string(R.string.search_hint))).performClick()
            await(text(R.string.search_hint))
            type("office")
            compose.waitFor(hasText("Office Hours"))
        }
        // The first scenario is closed before the second starts.
        searchAs("D").close()
        // Each profile gets its own index file: only search_demo.db exists after demo, and both
        // exist after family. The names are sorted before comparing.
        assertEquals(listOf("search_demo.db"), App.ctx.databaseList().filter { it.startsWith("search_") && it.endsWith(".db") })
        searchAs("F")
        assertEquals(listOf("search_demo.db", "search_family.db"), App.ctx.databaseList().filter { it.startsWith("search_") && it.endsWith(".db") }.sorted())
    }
}
