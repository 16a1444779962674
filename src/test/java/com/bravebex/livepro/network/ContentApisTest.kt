/*
 * Runs the content fetchers (movie and TV metadata, sports events, the search index and the latest
 * rails) against the responses the test environment returns, and checks what each gives back.
 * Session.set and ActiveProfile.set choose the portal and profile before the catalogue calls. One
 * test changes the default Locale, and it is restored after every test.
 */
package com.bravebex.livepro.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentApisTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Captured when the test instance is built, before any test changes it, so restoreLocale can
     * put it back.
     */
    private val defaultLocale = Locale.getDefault()

    @After fun restoreLocale() = Locale.setDefault(defaultLocale)

    @Test fun tmdbTrendingAndDetailsFallBackToEnglish() = runBlocking {
        Locale.setDefault(Locale.FRENCH)
        assertEquals(listOf(9001, 9002, 9003), getTrendingMovies().map { it.id })
        assertEquals(listOf("Northern Lights"), getTrendingTv().map { it.title })
        val harbor = getTmdbMovieDetails(9001)!!
        // With a French default locale, 9001 comes back with a French overview while 9002 comes
        // back in English.
        assertEquals("Un port garde un secret.", harbor.overview)
        assertEquals(Triple("2021", 112, "Eva Holm"), Triple(harbor.releaseYear, harbor.runtime, harbor.director))
        assertEquals(listOf("Ana Berg", "Tom Lind"), harbor.cast.map { it.name })
        assertEquals("Two pilots race a storm.", getTmdbMovieDetails(9002)!!.overview)
        val show = getTmdbSeriesDetails(8001)!!
        assertEquals(Triple("A detective returns north.", 2, "trailer8001"), Triple(show.overview, show.numberOfSeasons, show.trailerKey))
        assertEquals(listOf("Pilot", "The Ice", "Thaw"), getTmdbSeasonEpisodes(8001, 1).map { it.name })
    }

    @Test fun tmdbSearchUsesTheYearThenRetriesWithoutIt() = runBlocking {
        // Titles carry a "(year)" suffix, and, as the test name says, the search is retried
        // without the year when that fails. A title with no match gives null.
        assertEquals(9001, searchTmdbMovie("Silent Harbor (2021)"))
        assertEquals(9002, searchTmdbMovie("Steel Horizon (2020)"))
        assertEquals(8001, searchTmdbTv("Northern Lights"))
        assertEquals(null, searchTmdbMovie("Nothing Like It"))
    }

    @Test fun sportsEventsComeLiveFirstWithTheirPosters() = runBlocking {
        val events = getUpcomingEvents()
        val live = events.first()
        assertTrue(live.isLive)
        assertEquals("Harbor United at Riverside FC" to "35'", live.name to live.statusDetail)
        assertEquals("Riverside FC" to "1", live.homeTeam!!.displayName to live.homeScore)
        assertTrue(live.hasPoster)
        // Event "e1003" is expected to be left out of the list.
        assertTrue(events.none { it.id == "e1003" })
        assertEquals(setOf("Qualifying — Coastal Grand Prix", "Race — Coastal Grand Prix"),
            events.filter { it.sport == SportType.F1 }.map { it.name }.toSet())
        val ufc = events.single { it.sport == SportType.UFC }
        assertEquals("Rico Stone" to "Dan Vale", ufc.homeTeam!!.displayName to ufc.awayTeam!!.displayName)
        assertTrue(ufc.heroImageUrl.endsWith("ufc400.jpg"))
        // skipLeagues drops every league in the set, so skipping all LIVE_EVENT_LEAGUES except
        // "NBA" leaves only that league.
        assertEquals(listOf("NBA"), getUpcomingEvents(skipLeagues = LIVE_EVENT_LEAGUES.toSet() - "NBA").map { it.league })
    }

    @Test fun theSearchIndexIsBuiltFromTheCataloguesAndQueried() = runBlocking {
        Session.set("http://premium-backup.example", "demo", "demo123")
        ActiveProfile.set("demo")
        // reset clears the shared index before ensureLoaded with forceRefresh rebuilds it, so
        // results cannot come from an earlier test.
        SearchIndex.reset()
        SearchIndex.ensureLoaded(ctx, forceRefresh = true)
        assertTrue(SearchIndex.isReady())
        // "ARÉNA" matches despite the accent and case, returning live channels 201 and 202.
        assertEquals(listOf(201, 202), SearchIndex.query(ctx, "ARÉNA").map { it.id })
        // Live results are filtered out first, and the one-letter query must reach both movie and
        // series entries in that order.
        assertEquals(listOf(SearchType.MOVIE, SearchType.SERIES), SearchIndex.query(ctx, "n").map { it.type }.distinct().filter { it != SearchType.LIVE })
        assertEquals("2", SearchIndex.liveCategoryOf(ctx, 203))
    }

    @Test fun latestRailsAreTheNewestItems() = runBlocking {
        Session.set("http://premium-backup.example", "demo", "demo123")
        assertEquals(listOf(503, 501), getLatestVod(2).map { it.id })
        // Excluding category "11" drops 503 from the newest-first rail, so 501 and 502 fill its
        // two slots.
        assertEquals(listOf(501, 502), getLatestVod(2, adultCatIds = setOf("11")).map { it.id })
        assertEquals(listOf(701, 702), getLatestSeries(5).map { it.seriesId })
    }
}
