/*
 * Checks the Context extension functions that persist per-profile user data: profiles and their
 * tombstones, category and channel ordering, favourites, history, playback positions, bouquets,
 * reminders and settings. Each call is a suspend function run inside runBlocking. Data is keyed by
 * the name set through ActiveProfile, so a test switches profiles with ActiveProfile.set before
 * reading or writing. The @Before hook gives each test a fresh profile name and empty profile and
 * tombstone lists, because stored data outlives a single test.
 */
package com.bravebex.livepro.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bravebex.livepro.network.AccountInfo
import com.bravebex.livepro.network.ActiveProfile
import com.bravebex.livepro.network.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPrefsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun ch(id: Int) = Channel(id, "Ch $id", "", false, "ch$id.epg")

    // The DataStore lives as long as the test JVM: each test starts on a profile of its own.
    @Before fun freshProfile() = runBlocking {
        ActiveProfile.set("user${System.nanoTime()}")
        // The trailing Unit makes runBlocking return Unit, so the @Before method has the void
        // return type JUnit requires.
        ctx.replaceProfiles(emptyList()); ctx.clearTombstones(); Unit
    }

    @Test fun profilesAreAddedUpdatedRemovedAndReplaced() = runBlocking {
        ctx.addOrUpdateProfile(Profile("Alice", "http://h", "pw", "premium", "Premium", addedAt = 5))
        // Usernames match regardless of case. Re-adding "alice" replaces the one entry, takes the
        // new host and keeps the first addedAt, 5 rather than 9.
        val updated = ctx.addOrUpdateProfile(Profile("alice", "http://h2", "pw2", "premium", "Premium", addedAt = 9))
        assertEquals(1, updated.size)
        assertEquals("http://h2" to 5L, updated[0].host to updated[0].addedAt)
        ctx.addOrUpdateProfile(Profile("bob", "http://h", "pw", "standard", "Standard"))
        // Removing by "ALICE" deletes that profile and records the name as passed as a tombstone.
        // The next line shows that a repeated tombstone is not stored twice.
        assertEquals(listOf("bob"), ctx.removeProfile("ALICE").map { it.username })
        assertEquals(listOf("ALICE"), ctx.loadTombstones())
        ctx.addTombstone("ALICE"); ctx.addTombstone("carol")
        assertEquals(listOf("ALICE", "carol"), ctx.loadTombstones())
        ctx.clearTombstones()
        assertTrue(ctx.loadTombstones().isEmpty())
        ctx.replaceProfiles(listOf(Profile("dave", "http://h", "pw", "premium", "Premium", synced = true)))
        assertEquals(listOf("dave"), ctx.loadProfiles().map { it.username })
    }

    @Test fun keysAreKeptApartPerProfileAndWipedWithIt() = runBlocking {
        // Favourites saved under "one" and "two" stay apart. Removing profile "one" also wipes its
        // keys, so switching back finds an empty set.
        ActiveProfile.set("one"); ctx.saveFavorites(setOf("1"))
        ActiveProfile.set("two"); ctx.saveFavorites(setOf("2"))
        assertEquals(setOf("2"), ctx.loadFavorites())
        ctx.removeProfile("one")
        ActiveProfile.set("one")
        assertTrue(ctx.loadFavorites().isEmpty())
    }

    @Test fun categoryAndChannelOrderAndHiddenSetsApply() = runBlocking {
        ctx.saveLiveCatOrder(listOf("C", "A")); ctx.saveLiveCatHidden(setOf("B"))
        ctx.saveMovCatOrder(listOf("M")); ctx.saveSerCatHidden(setOf("S"))
        val (order, hidden) = ctx.loadLiveCatPrefs()
        // applyOrder puts the saved order ("C", "A") first and the rest after. applyHidden then
        // drops "B", leaving C, A, D. The identity lambdas use each string as its own key.
        val shown = applyHidden(applyOrder(listOf("A", "B", "C", "D"), order) { it }, hidden) { it }
        assertEquals(listOf("C", "A", "D"), shown)
        // Each category kind keeps its own order and hidden set, and any half never saved loads as
        // empty.
        assertEquals(listOf("M") to emptySet<String>(), ctx.loadMovCatPrefs())
        assertEquals(emptyList<String>() to setOf("S"), ctx.loadSerCatPrefs())
        ctx.saveChannelOrder("News", listOf("n2", "n1")); ctx.saveChannelHidden("News", setOf("n3"))
        ctx.saveChannelOrder("Sport", listOf("s1"))
        // Channel prefs are keyed by category name, so "News" and "Sport" do not share order or
        // hidden sets.
        assertEquals(listOf("n2", "n1") to setOf("n3"), ctx.loadChannelPrefs("News"))
        assertEquals(listOf("s1") to emptySet<String>(), ctx.loadChannelPrefs("Sport"))
    }

    @Test fun favouriteChannelsMoviesAndSeriesToggle() = runBlocking {
        ctx.saveFavoriteChannels(listOf(ch(1), ch(2)))
        assertEquals(listOf(ch(1), ch(2)), ctx.loadFavoriteChannels())
        // toggleFavMovie returns true when it adds and false when it removes. The list loads
        // newest first, so 8 comes before 7.
        assertTrue(ctx.toggleFavMovie(FavoriteMovie(7, "Movie", "c")))
        assertTrue(ctx.toggleFavMovie(FavoriteMovie(8, "Other", "c")))
        assertEquals(listOf(8, 7), ctx.loadFavMovies().map { it.id })
        assertFalse(ctx.toggleFavMovie(FavoriteMovie(7, "Movie", "c")))
        assertFalse(ctx.isFavMovie(7))
        assertTrue(ctx.toggleFavSeries(FavoriteSeries(3, "Show", "c")))
        assertTrue(ctx.isFavSeries(3))
        assertFalse(ctx.toggleFavSeries(FavoriteSeries(3, "Show", "c")))
        assertTrue(ctx.loadFavSeries().isEmpty())
    }

    @Test fun watchHistoryIsNewestFirstPerTypeAndCapped() = runBlocking {
        // Saves 32 live items with timestamps 1 to 32, more than the 30 the test expects to be
        // kept.
        for (i in 1..32) ctx.saveWatchHistoryItem(WatchHistoryItem("Live $i", "", "u/live/$i", "LIVE", i.toLong()))
        ctx.saveWatchHistoryItem(WatchHistoryItem("Movie", "", "u/movie/1", "MOVIE", 40))
        ctx.saveWatchHistoryItem(WatchHistoryItem("Ep 1", "", "u/series/1", "SERIES", 41, mediaId = "9"))
        ctx.saveWatchHistoryItem(WatchHistoryItem("Ep 2", "", "u/series/2", "SERIES", 42, mediaId = "9"))
        // Re-saving URL "u/live/5" at timestamp 43 puts it ahead of "Live 32" and "Live 31".
        ctx.saveWatchHistoryItem(WatchHistoryItem("Live 5 again", "", "u/live/5", "LIVE", 43))
        val live = ctx.loadRecentByType("LIVE")
        assertEquals(30, live.size)
        assertEquals(listOf("Live 5 again", "Live 32", "Live 31"), live.take(3).map { it.title })
        // Both episodes share mediaId "9" and only the later one comes back, so series history
        // keeps one item per mediaId.
        assertEquals(listOf("Ep 2"), ctx.loadRecentByType("SERIES").map { it.title })
        assertEquals(listOf("Movie"), ctx.loadRecentByType("MOVIE").map { it.title })
        assertEquals(2, ctx.loadRecentByType("LIVE", limit = 2).size)
    }

    @Test fun playbackPositionsDropFinishedOnesAndAreCapped() = runBlocking {
        // playbackKey(1, "movie") is expected to produce "movie_1", the key read on the next line.
        ctx.savePlaybackPos(playbackKey(1, "movie"), PlaybackPos(60_000, 100_000))
        assertEquals(60_000L, ctx.getPlaybackPos("movie_1")?.positionMs)
        // At 96,000 of 100,000 ms the position counts as finished and is dropped, so reading
        // returns null. The 60% position was kept.
        ctx.savePlaybackPos("movie_1", PlaybackPos(96_000, 100_000))
        assertNull(ctx.getPlaybackPos("movie_1"))
        // Of 202 saved positions only 200 remain, and the two written first, ep_1 and ep_2, are
        // the ones evicted.
        for (i in 1..202) ctx.savePlaybackPos("ep_$i", PlaybackPos(i * 1000L, 10_000_000))
        val kept = ctx.loadPlaybackPositions()
        assertEquals(200, kept.size)
        assertFalse("ep_1" in kept || "ep_2" in kept)
    }

    @Test fun bouquetsRemindersAndLastCategoryPersist() = runBlocking {
        ctx.saveBouquets(listOf(Bouquet("b1", "Mine", channels = listOf(ch(4)))))
        assertEquals(listOf(ch(4)), ctx.loadBouquets().single().channels)
        ctx.saveReminders(listOf(Reminder(4, "Ch 4", "", "ch4.epg", "News", 1000)))
        assertEquals("News", ctx.loadReminders().single().title)
        assertNull(ctx.loadLastLiveCatId())
        ctx.saveLastLiveCatId("12")
        assertEquals("12", ctx.loadLastLiveCatId())
    }

    @Test fun settingsRoundTripWithTheirDefaults() = runBlocking {
        com.bravebex.livepro.App.restoreSettings() // what another test class left
        // The defaults are a 10,000 ms seek step and a 0 minute EPG offset. Each setting is then
        // saved and read back.
        assertEquals(10_000L, ctx.loadSeekStepMs()); ctx.saveSeekStepMs(30_000)
        assertEquals(30_000L, ctx.loadSeekStepMs())
        assertEquals(0, ctx.loadEpgOffsetMin()); ctx.saveEpgOffsetMin(-60)
        assertEquals(-60, ctx.loadEpgOffsetMin())
        // Every StartupScreen entry must round-trip through save and load.
        for (s in StartupScreen.entries) { ctx.saveStartupScreen(s); assertEquals(s, ctx.loadStartupScreen()) }
        ctx.saveLiveEventsPrefs(LiveEventsPrefs(false, setOf("nba")))
        assertEquals(LiveEventsPrefs(false, setOf("nba")), ctx.loadLiveEventsPrefs())
        ctx.saveSubtitleStyle(SubtitleStyle(sizeSp = 30f))
        assertEquals(30f, ctx.loadSubtitleStyle().sizeSp)
        ctx.saveMediaTrackPrefs(MediaTrackPrefs("de", "en", true))
        assertEquals(MediaTrackPrefs("de", "en", true), ctx.loadMediaTrackPrefs())
        val info = AccountInfo("Active", 1_900_000_000, 2, 1, true, fetchedAt = 1)
        // Account info is stored per account key, and an unsaved key reads back as null.
        ctx.saveAccountInfo("acct", info)
        assertEquals(info, ctx.loadAccountInfo("acct"))
        assertNull(ctx.loadAccountInfo("other"))
    }

    @Test fun resetsClearWhatTheyName() = runBlocking {
        ctx.saveLiveCatOrder(listOf("A")); ctx.saveChannelOrder("A", listOf("x"))
        ctx.saveFavorites(setOf("1")); ctx.toggleFavMovie(FavoriteMovie(1, "M", ""))
        ctx.saveWatchHistoryItem(WatchHistoryItem("t", "", "u", "LIVE", 1))
        ctx.savePlaybackPos("movie_1", PlaybackPos(1, 100))
        ctx.saveSubtitleStyle(SubtitleStyle(sizeSp = 40f)); ctx.saveLiveEventsPrefs(LiveEventsPrefs(false))
        // Each reset clears only its own area. The asserts check that order, favourites and
        // history are empty and that the default styles and prefs are back.
        ctx.resetCategoryAndChannelOrder(); ctx.resetFavorites(); ctx.resetWatchHistory()
        ctx.resetSubtitleStyle(); ctx.resetLiveEventsPrefs()
        assertTrue(ctx.loadLiveCatPrefs().first.isEmpty() && ctx.loadChannelPrefs("A").first.isEmpty())
        assertTrue(ctx.loadFavorites().isEmpty() && ctx.loadFavMovies().isEmpty())
        // resetWatchHistory is the only reset here touching history, yet playback positions are
        // expected to be empty too.
        assertTrue(ctx.loadWatchHistory().isEmpty() && ctx.loadPlaybackPositions().isEmpty())
        assertEquals(SubtitleStyle(), ctx.loadSubtitleStyle())
        assertEquals(LiveEventsPrefs(), ctx.loadLiveEventsPrefs())
    }
}
