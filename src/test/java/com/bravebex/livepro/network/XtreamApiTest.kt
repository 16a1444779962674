/*
 * Checks the portal client functions: xtreamAuth against each service host, fetchAccountInfo, the
 * live, movie and series category and item calls, the URL builders, and streaming the XMLTV guide
 * into EpgStore. Session.set runs before every test and gives the calls that take no host the demo
 * host and credentials, which the URL builders also embed.
 */
package com.bravebex.livepro.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bravebex.livepro.data.EpgMatcher
import com.bravebex.livepro.data.EpgStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamApiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val host = "http://premium-backup.example"

    @Before fun session() = Session.set(host, "demo", "demo123")

    @Test fun loginTriesEveryServiceHostInOrderAndTellsEachFailureApart() = runBlocking {
        // refresh loads the host list, so xtreamAuth without an explicit host can try each service
        // host in turn.
        HostRegistry.refresh(ctx)
        assertEquals(AuthResult.Success(host, "Premium", "premium"), xtreamAuth("demo", "demo123"))
        // A wrong password is reported as InvalidCredentials, kept apart from network failures.
        assertEquals(AuthResult.InvalidCredentials, xtreamAuth("demo", "wrong"))
        // The trailing slash on the passed host is absent from the returned host.
        assertEquals(AuthResult.Success("http://standard-host.example", "Standard", "standard"),
            xtreamAuth("demo", "demo123", NamedHost("Standard", "http://standard-host.example/", "standard", "Standard")))
        // A blocked host gives HostBlocked and an unreachable one gives NetworkError.
        assertEquals(AuthResult.HostBlocked, xtreamAuth("demo", "demo123", NamedHost("B", "http://blocked-host.example", "standard", "Standard")))
        assertEquals(AuthResult.NetworkError, xtreamAuth("demo", "demo123", NamedHost("O", "http://offline.example", "standard", "Standard")))
    }

    @Test fun accountInfoReportsStatusExpiryTrialAndConnections() = runBlocking {
        val trial = fetchAccountInfo("http://standard-host.example", "trial", "trial123")!!
        assertEquals("Expired", trial.status)
        // expDate is compared in seconds, hence currentTimeMillis divided by 1000.
        assertTrue(trial.isTrial && trial.expDate!! < System.currentTimeMillis() / 1000)
        val demo = fetchAccountInfo(host, "demo", "demo123")!!
        assertEquals(2 to 1, demo.maxConnections to demo.activeConnections)
        // Wrong credentials give null rather than an account.
        assertNull(fetchAccountInfo(host, "demo", "wrong"))
    }

    @Test fun categoriesAndTheirItemsComeFromThePortal() = runBlocking {
        assertEquals(listOf("News", "Sports", "Kids"), getCategories().map { it.name })
        val sports = getChannels("2")
        assertEquals(listOf(201, 202, 203), sports.map { it.id })
        assertEquals("arena1.de", sports[0].epgChannelId)
        assertEquals(listOf("Action", "Drama", "Documentary", "Classics"), getVodCategories().map { it.name })
        assertEquals(listOf(501, 502), getVodStreams("10").map { it.id })
        // containerExtension is read per stream, and stream 502 carries "mkv".
        assertEquals("mkv", getVodStreams("10")[1].containerExtension)
        assertEquals(listOf("Crime", "Comedy"), getSeriesCategories().map { it.name })
        assertEquals(listOf(702), getSeriesItems("21").map { it.seriesId })
        // Live URLs take the form host/live/user/password/id.m3u8.
        assertEquals("$host/live/demo/demo123/201.m3u8", buildLiveUrl(201))
    }

    @Test fun vodInfoAndSeriesInfoWithSeasons() = runBlocking {
        val movie = getVodInfo(501)!!
        assertEquals("Silent Harbor (2021)" to 9001, movie.name to movie.tmdbId)
        val info = getSeriesInfo(701)!!
        assertEquals(8001, info.series.tmdbId)
        assertEquals(setOf(1, 2), info.episodes.keys)
        // The map keys are season numbers, and season 1's episodes come back in portal order.
        assertEquals(listOf("Pilot", "Episode 2", "Thaw"), info.episodes[1]!!.map { it.title })
        // Episode URLs use the episode's own id and container extension, here 7012 and mkv.
        assertEquals("$host/series/demo/demo123/7012.mkv", buildEpisodeUrl(info.episodes[1]!![1].id, info.episodes[1]!![1].containerExtension))
    }

    @Test fun theXmltvGuideStreamsIntoTheEpgStoreAndMatchesChannels() = runBlocking {
        val store = EpgStore(ctx, "demo")
        // withXmltvStream passes the guide stream to replaceFromStream and returns its row count,
        // or null.
        val rows = withXmltvStream { store.replaceFromStream(it) }!!
        assertTrue(rows > 6 * 24)
        val now = System.currentTimeMillis() / 1000
        val progs = store.programsForChannels(listOf("arena1.de"))["arena1.de"]!!
        // At least one arena1.de programme covers the current second, and consecutive programmes
        // do not overlap.
        assertTrue(progs.any { it.startTimestamp <= now && now < it.stopTimestamp })
        assertTrue(progs.zipWithNext().all { (a, b) -> a.stopTimestamp <= b.startTimestamp })
        // The index is built from the channel definitions that have programmes and then resolves
        // portal-style names.
        val index = EpgMatcher.buildIndex(store.channelDefsWithPrograms())
        assertEquals("worldnews.uk", EpgMatcher.resolve("World News HD", index))
        assertEquals("citynews.uk", EpgMatcher.resolve("UK| City Report", index))
    }
}
