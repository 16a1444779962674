package com.bravebex.livepro.network

import android.content.Context

import com.bravebex.livepro.data.SearchStore

import java.io.File

import kotlin.io.readText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object SearchIndex {

    /**
     * 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val FRESH_MS = 24L * 60 * 60 * 1000

    @Volatile private var store: SearchStore? = null
    @Volatile private var ready = false
    private val mutex = Mutex()

    fun isReady(): Boolean = ready

    private fun tsFile(ctx: Context) =
        File(ctx.filesDir, "search_ts_${ActiveProfile.ns.ifBlank { "default" }}.txt")

    /**
     * Opened once and reused until reset(), even if ActiveProfile.ns changes.
     */
    @Synchronized private fun openStore(ctx: Context): SearchStore =
        store ?: SearchStore(ctx, ActiveProfile.ns).also { store = it }

    /** Λεζάντα κατηγορίας για [streamId] από τον cache του ευρετηρίου, ή null. */
    suspend fun liveCategoryOf(ctx: Context, streamId: Int): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                val s = openStore(ctx)
                // An empty store gives null without a lookup.
                if (s.count() <= 0L) null else s.liveCategoryOf(streamId)
            }.getOrNull()
        }

    /** Κλείνει τη βάση και ακυρώνει το ευρετήριο. */
    fun reset() {
        ready = false
        runCatching { store?.close() }
        store = null
    }

    /**
     * The mutex serialises loads; a waiting caller then usually finds the fresh timestamp and
     * returns early.
     */
    suspend fun ensureLoaded(ctx: Context, forceRefresh: Boolean = false) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val s = openStore(ctx)
            if (!forceRefresh) {
                // A missing or unparsable timestamp reads as 0, so the index never counts as fresh
                // and is rebuilt.
                val ts = tsFile(ctx).takeIf { it.exists() }?.readText()?.toLongOrNull() ?: 0L
                val fresh = System.currentTimeMillis() - ts < FRESH_MS
                if (fresh && s.count() > 0) { ready = true; return@withContext }
            }

            // Αναδόμηση από το δίκτυο — τρεις κλήσεις ΠΑΡΑΛΛΗΛΑ, κάθε μία γράφει
            // απευθείας στο store. Το ready σημαίνει «έχουν φορτώσει μερικά».
            ready = false
            runCatching { s.clear() }
            coroutineScope {
                val sources = listOf(
                    Session.apiUrl("get_live_streams") to SearchType.LIVE,
                    Session.apiUrl("get_vod_streams") to SearchType.MOVIE,
                    Session.apiUrl("get_series") to SearchType.SERIES,
                )
                // A failed source yields 0 rows instead of cancelling the other two fetches.
                val jobs = sources.map { (url, type) ->
                    async { runCatching { streamEntriesInto(s, url, type) }.getOrDefault(0) }
                }
                // Μόλις φανεί το πρώτο αποτέλεσμα → ανεξάρτητα από ποιο endpoint,
                // το ευρετήριο είναι έτοιμο (χωρίς αναμονή και των τριών).
                val watcher = launch {
                    // Polls every 300 ms, so queries can start on a partly filled index.
                    while (isActive && !ready) {
                        if (s.count() > 0) ready = true
                        delay(300)
                    }
                }
                val counts = jobs.awaitAll()
                watcher.cancel()
                // Catches rows written after the watcher's last poll.
                if (s.count() > 0) ready = true
                // Μερικό αν απέτυχε κάποιο endpoint — απόρριψη cache.
                if (counts.all { it > 0 }) {
                    runCatching { tsFile(ctx).writeText(System.currentTimeMillis().toString()) }
                }
            }
        }
    }

    /**
     * Αναζήτηση σε όλους τους τύπους με όριο ανά τύπο. Σειριακά στο IO
     * dispatcher, με τη σειρά των τύπων του SearchType.
     */
    suspend fun query(ctx: Context, raw: String, liveLimit: Int = 50, vodLimit: Int = 30, seriesLimit: Int = 30): List<SearchEntry> {
        val q = SearchText.normalize(raw)
        if (q.isEmpty()) return emptyList()
        return withContext(Dispatchers.IO) {
            val s = openStore(ctx)
            // Results are joined in SearchType.entries order, each type capped by its own limit.
            SearchType.entries.flatMap { type ->
                val limit = when (type) {
                    SearchType.LIVE -> liveLimit
                    SearchType.MOVIE -> vodLimit
                    SearchType.SERIES -> seriesLimit
                }
                s.query(q, type, limit)
            }
        }
    }
}
