/*
 * Tests two search helpers under Robolectric. SearchStore is a per-account store of SearchEntry
 * rows, queried by normalised text and type. EpgMatcher maps noisy channel names onto guide
 * channel ids. The store test clears its namespace before inserting, so the expected orders depend
 * only on the four rows it adds.
 */
package com.bravebex.livepro.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bravebex.livepro.network.SearchEntry
import com.bravebex.livepro.network.SearchText
import com.bravebex.livepro.network.SearchType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchAndEpgMatchTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Keys each entry by SearchText.normalize of its name, the same normalisation the first query
     * applies, so stored and queried text compare alike.
     */
    private fun entry(id: Int, name: String, type: SearchType, cat: String = "1") =
        SearchEntry(id, name, SearchText.normalize(name), type, cat)

    @Test fun searchStoreRanksPrefixThenWordStartThenContainsPerNamespace() {
        val store = SearchStore(ctx, "acct")
        store.clear()
        store.insert(listOf(
            entry(1, "The News Hour", SearchType.LIVE, "10"), entry(2, "Newsroom", SearchType.LIVE, "11"),
            entry(3, "Skynews", SearchType.LIVE), entry(4, "News Movie", SearchType.MOVIE),
        ))
        // For "NÉWS" the expected order is 2 ("Newsroom", the name starts with it), then 1 (a
        // later word starts with it), then 3 (only contains it). Movie 4 is left out by type.
        assertEquals(listOf(2, 1, 3), store.query(SearchText.normalize("NÉWS"), SearchType.LIVE, 10).map { it.id })
        assertEquals(listOf(4), store.query("news", SearchType.MOVIE, 10).map { it.id })
        assertEquals(4L, store.count())
        assertEquals("11", store.liveCategoryOf(2))
        assertNull(store.liveCategoryOf(4))
        // A store opened under another account name sees none of these rows.
        assertEquals(0L, SearchStore(ctx, "other").count())
    }

    @Test fun epgMatcherFindsChannelsByNormalisedName() {
        val index = EpgMatcher.buildIndex(listOf("sky.uk" to "Sky News", "bbc1.uk" to "BBC One HD", "tf1.fr" to "TF1"))
        assertEquals("sky.uk", EpgMatcher.resolve("UK| SKY NEWS 50FPS", index))
        assertEquals("bbc1.uk", EpgMatcher.resolve("BBC 1", index))
        assertEquals("tf1.fr", EpgMatcher.resolve("FR: TF1 FHD", index))
        assertEquals("sky.uk", EpgMatcher.resolve("Sky News 24", index))
        // "Sky News 24" matches but "Sky News Extra" does not, so not every trailing word is
        // tolerated.
        assertNull(EpgMatcher.resolve("Sky News Extra", index))
        assertNull(EpgMatcher.resolve("##### SPORTS #####", index))
        assertNull(EpgMatcher.resolve("TF", index))
        assertNull(EpgMatcher.resolve("Sky News", EpgMatcher.buildIndex(emptyList())))
    }
}
