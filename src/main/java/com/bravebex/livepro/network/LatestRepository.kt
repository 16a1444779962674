/*
 * Fetches the newest VOD and series entries from the catalogue API by streaming the whole JSON
 * array and keeping only the top items by timestamp. getLatestVod and getLatestSeries run on the
 * IO dispatcher and give streamTopN the endpoint URL and a per-element reader built on the lenient
 * JsonReader helpers. streamTopN owns the network call and a bounded min-heap, and each reader
 * consumes one object, returning null to drop it. Any network or parsing exception collapses the
 * result to an empty list.
 */
package com.bravebex.livepro.network

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.util.PriorityQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// The full catalogue lists are large, so they get a longer read timeout.
private val latestClient = baseHttpClient.newBuilder()
    .readTimeout(90, TimeUnit.SECONDS)
    .build()

/**
 * Matching is case-insensitive, and the adult swim check runs first, so "Adult Swim XXX" is false
 * while "Movies For Adults" is true.
 */
fun isAdultCategoryName(name: String): Boolean {
    val n = name.lowercase()
    if ("adult swim" in n) return false
    return "for adults" in n || "xxx" in n || "porn" in n
}

// Lenient readers: accept numbers given as strings, and fall back to 0 / "" for nulls or other types.
private fun JsonReader.lenientInt(): Int = when (peek()) {
    // A non-integer or out-of-range number makes nextInt throw, which escapes to the caller's
    // runCatching and empties the whole list.
    JsonToken.NUMBER -> nextInt()
    // Quoted numbers parse, so "42" gives 42 while "abc" gives 0.
    JsonToken.STRING -> nextString().toIntOrNull() ?: 0
    JsonToken.NULL -> { nextNull(); 0 }
    else -> { skipValue(); 0 }
}

private fun JsonReader.lenientLong(): Long = when (peek()) {
    JsonToken.NUMBER -> nextLong()
    JsonToken.STRING -> nextString().toLongOrNull() ?: 0L
    JsonToken.NULL -> { nextNull(); 0L }
    else -> { skipValue(); 0L }
}

private fun JsonReader.lenientString(): String = when (peek()) {
    // Number tokens are returned as their text, so 4.5 becomes "4.5".
    JsonToken.NUMBER -> nextString()
    JsonToken.STRING -> nextString()
    JsonToken.NULL -> { nextNull(); "" }
    else -> { skipValue(); "" }
}

/**
 * Streams a JSON array from [url] and keeps only the [limit] items with the highest [addedOf]
 * (min-heap), returned newest first. Items for which [read] returns null are dropped.
 */
private fun <T> streamTopN(
    url: String,
    limit: Int,
    addedOf: (T) -> Long,
    read: (JsonReader) -> T?
): List<T> {
    // This is a blocking call on the 90-second read-timeout client, so it must run off the main
    // thread, which the callers ensure with Dispatchers.IO.
    val resp = latestClient.newCall(Request.Builder().url(url).build()).execute()
    val body = resp.body ?: return emptyList()
    // The heap is ordered by smallest timestamp, so poll evicts the oldest kept item; a negative
    // limit makes this constructor throw, which the callers turn into an empty list.
    val heap = PriorityQueue<T>(limit + 1, compareBy { addedOf(it) })
    body.charStream().use { reader ->
        JsonReader(reader).use { jr ->
            if (jr.peek() != JsonToken.BEGIN_ARRAY) return emptyList()
            jr.beginArray()
            while (jr.hasNext()) {
                val item = read(jr) ?: continue
                heap.add(item)
                // At most limit items are kept: with limit 2 and timestamps 5, 9, 3, 7 the heap
                // evicts 3 and then 5, leaving 7 and 9, while limit 0 keeps nothing.
                if (heap.size > limit) heap.poll()
            }
            jr.endArray()
        }
    }
    // Iterating the heap does not give sorted order, so a final sort puts newest first, giving 9
    // then 7 in the example.
    return heap.sortedByDescending { addedOf(it) }
}

/** Newest [limit] VODs from get_vod_streams, skipping [adultCatIds]; empty on any failure. */
suspend fun getLatestVod(limit: Int, adultCatIds: Set<String> = emptySet()): List<VodStream> =
    withContext(Dispatchers.IO) {
        runCatching {
            streamTopN<VodStream>(Session.apiUrl("get_vod_streams"), limit, { it.added }) { jr ->
                jr.beginObject()
                var id = 0
                var name = ""
                var icon = ""
                var cover = ""
                // This is the default when the field is absent, and an empty value also falls back
                // to mp4 below.
                var ext = "mp4"
                var rating = ""
                var tmdb = 0
                var added = 0L
                var catId = ""
                while (jr.hasNext()) {
                    when (jr.nextName()) {
                        "stream_id" -> id = jr.lenientInt()
                        "name" -> name = jr.lenientString()
                        "stream_icon" -> icon = jr.lenientString()
                        "cover" -> cover = jr.lenientString()
                        "container_extension" -> ext = jr.lenientString().ifEmpty { "mp4" }
                        "rating" -> rating = jr.lenientString()
                        "tmdb" -> tmdb = jr.lenientInt()
                        "added" -> added = jr.lenientLong()
                        "category_id" -> catId = jr.lenientString()
                        else -> jr.skipValue()
                    }
                }
                jr.endObject()
                // Objects without a nonzero id or a name, or whose category is in adultCatIds,
                // return null and never enter the heap.
                if (id != 0 && name.isNotEmpty() && catId !in adultCatIds)
                    // The icon falls back to cover when stream_icon is empty.
                    VodStream(id, name, icon.ifEmpty { cover }, rating, ext, tmdb, added)
                else null
            }
        }.getOrDefault(emptyList())
    }

/** Newest [limit] series from get_series (by last_modified, else added), skipping [adultCatIds]; empty on any failure. */
suspend fun getLatestSeries(limit: Int, adultCatIds: Set<String> = emptySet()): List<SeriesItem> =
    withContext(Dispatchers.IO) {
        runCatching {
            streamTopN<SeriesItem>(Session.apiUrl("get_series"), limit, { it.added }) { jr ->
                jr.beginObject()
                var id = 0
                var name = ""
                var cover = ""
                var plot = ""
                var cast = ""
                var genre = ""
                var rating = ""
                var tmdb = 0
                var added = 0L
                var lastModified = 0L
                var catId = ""
                while (jr.hasNext()) {
                    when (jr.nextName()) {
                        "series_id" -> id = jr.lenientInt()
                        "name" -> name = jr.lenientString()
                        "cover" -> cover = jr.lenientString()
                        "plot" -> plot = jr.lenientString()
                        "cast" -> cast = jr.lenientString()
                        "genre" -> genre = jr.lenientString()
                        "rating" -> rating = jr.lenientString()
                        "tmdb", "tmdb_id" -> tmdb = jr.lenientInt()
                        "added" -> added = jr.lenientLong()
                        "last_modified" -> lastModified = jr.lenientLong()
                        "category_id" -> catId = jr.lenientString()
                        else -> jr.skipValue()
                    }
                }
                jr.endObject()
                // The ranking timestamp is last_modified when it is positive, otherwise added, so
                // an edited series ranks by its edit time.
                val ts = if (lastModified > 0L) lastModified else added
                if (id != 0 && name.isNotEmpty() && catId !in adultCatIds)
                    SeriesItem(id, name, cover, plot, cast, genre, rating, tmdb, ts)
                else null
            }
        }.getOrDefault(emptyList())
    }
