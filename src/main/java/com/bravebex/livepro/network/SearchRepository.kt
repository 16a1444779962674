package com.bravebex.livepro.network

import android.os.Process
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.bravebex.livepro.data.SearchStore
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

// Streams one catalogue straight into the search index in batches. A streaming JSON reader is
// used so a large body is never held in memory; the dedicated bulk client has a longer read timeout.
private const val BATCH = 2000
private val bulkClient = baseHttpClient.newBuilder().readTimeout(90, TimeUnit.SECONDS).build()

// Reads a number or numeric string as an Int; anything else is skipped and yields 0.
private fun JsonReader.lenientInt(): Int = when (peek()) {
    JsonToken.NUMBER -> nextInt()
    // A numeric string that does not parse gives 0, so that entry is later dropped.
    JsonToken.STRING -> nextString().toIntOrNull() ?: 0
    else -> { skipValue(); 0 }
}

// Reads a string or number as a String; null and anything else yield "".
private fun JsonReader.lenientString(): String = when (peek()) {
    // A NUMBER token is read through nextString, so 12 comes back as "12".
    JsonToken.NUMBER, JsonToken.STRING -> nextString()
    JsonToken.NULL -> { nextNull(); "" }
    else -> { skipValue(); "" }
}

fun streamEntriesInto(store: SearchStore, url: String, type: SearchType): Int {
    // Run the whole fetch+parse at background priority, restoring the previous priority afterwards either way.
    val prevPriority = runCatching { Process.getThreadPriority(Process.myTid()) }.getOrDefault(0)
    runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) }
    try {
    val resp = bulkClient.newCall(Request.Builder().url(url).build()).execute()
    if (!resp.isSuccessful) { resp.close(); return 0 }
    val body = resp.body ?: return 0
    val batch = ArrayList<SearchEntry>(BATCH)
    var total = 0
    body.charStream().use { JsonReader(it).use { r ->
        if (r.peek() != JsonToken.BEGIN_ARRAY) return 0
        r.beginArray()
        while (r.hasNext()) {
            var id = 0; var name = ""; var cat = ""; var ext = ""; var image = ""
            r.beginObject()
            while (r.hasNext()) when (r.nextName()) {
                "stream_id", "series_id" -> id = r.lenientInt()
                "name" -> name = r.lenientString()
                "category_id" -> cat = r.lenientString()
                "container_extension" -> ext = r.lenientString()
                "stream_icon", "cover" -> if (image.isEmpty()) image = r.lenientString() else r.skipValue()
                else -> r.skipValue()
            }
            r.endObject()
            // An id of 0 counts as missing; rows without an id or name are never inserted.
            if (id != 0 && name.isNotEmpty()) {
                batch += SearchEntry(id, name, SearchText.normalize(name), type, cat, ext, image)
                // Flushing every 2000 rows keeps memory bounded; total counts only inserted rows.
                if (batch.size >= BATCH) { store.insert(batch); total += batch.size; batch.clear() }
            }
        }
        r.endArray()
    } }
    // This flushes the remainder, e.g. 4500 rows are inserted as 2000, 2000 and 500.
    if (batch.isNotEmpty()) { store.insert(batch); total += batch.size }
    return total
    } finally { runCatching { Process.setThreadPriority(prevPriority) } }
}
