package com.bravebex.livepro.network

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

const val PREMIUM_HOST = "http://host-one.example"

const val STANDARD_HOST = "http://host-two.example"

// Short timeouts for the player_api calls.
private val client = baseHttpClient.newBuilder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build()

// The XMLTV feed is a large download, so it gets a much longer read timeout.
private val epgClient = baseHttpClient.newBuilder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(180, TimeUnit.SECONDS)
    .build()

private val gson = Gson()

// ── Auth ──────────────────────────────────────────────────────────────────

/**
 * For each service in HostRegistry order, try every host that service
 * offers. Returns the first host that both responds AND validates the
 * credentials, tagged with the service it came from. A real
 * wrong-credentials rejection (InvalidCredentials) is tracked across every
 * host attempt rather than decided by whichever host responded last; hosts
 * that answered without a usable reply give HostBlocked, and no answer at
 * all gives NetworkError.
 */
suspend fun xtreamAuth(username: String, password: String): AuthResult = withContext(Dispatchers.IO) {
    val u = URLEncoder.encode(username, "UTF-8")
    val p = URLEncoder.encode(password, "UTF-8")
    var reachedAnyHost = false
    var sawAuthRejection = false
    for (service in HostRegistry.services()) {
        for (host in service.hosts) {
            try {
                val resp = client.newCall(
                    Request.Builder().url("$host/player_api.php?username=$u&password=$p").build()
                ).execute()
                reachedAnyHost = true
                val body = resp.body?.string() ?: continue
                val auth = runCatching {
                    gson.fromJson(body, JsonObject::class.java)
                        ?.getAsJsonObject("user_info")
                        ?.get("auth")?.asInt
                }.getOrNull()
                if (auth == 1) return@withContext AuthResult.Success(host, service.label, service.key)
                // Got a response but auth didn't pass — only a true
                // credential rejection if user_info parsed successfully, not
                // just any 2xx (which includes WAF challenge pages etc.).
                if (resp.isSuccessful && runCatching {
                        gson.fromJson(body, JsonObject::class.java)?.getAsJsonObject("user_info")
                    }.getOrNull() != null) {
                    sawAuthRejection = true
                }
            } catch (e: Exception) { /* host unreachable — try the next one */ }
        }
    }
    when {
        sawAuthRejection -> AuthResult.InvalidCredentials
        reachedAnyHost -> AuthResult.HostBlocked
        else -> AuthResult.NetworkError
    }
}

// Checks the credentials against one given host only.
suspend fun xtreamAuth(username: String, password: String, host: NamedHost): AuthResult =
    withContext(Dispatchers.IO) {
        val u = URLEncoder.encode(username, "UTF-8")
        val p = URLEncoder.encode(password, "UTF-8")
        val base = host.url.trimEnd('/')
        try {
            val resp = client.newCall(
                Request.Builder().url("$base/player_api.php?username=$u&password=$p").build()
            ).execute()
            val body = resp.body?.string() ?: return@withContext AuthResult.HostBlocked
            val json = runCatching { gson.fromJson(body, JsonObject::class.java) }.getOrNull()
            val userInfo = runCatching { json?.getAsJsonObject("user_info") }.getOrNull()
            val auth = runCatching { userInfo?.get("auth")?.asInt }.getOrNull()
            when {
                auth == 1 -> AuthResult.Success(base, host.serviceLabel, host.serviceKey)
                resp.isSuccessful && userInfo != null -> AuthResult.InvalidCredentials
                else -> AuthResult.HostBlocked
            }
        } catch (e: Exception) {
            AuthResult.NetworkError
        }
    }

// ── Account info ──────────────────────────────────────────────────────────

// Fetch this account's status/expiry/connection info from the given host.
// Returns null on any failure (including a host that answered but didn't
// actually authenticate) — caller treats that as "no data".
suspend fun fetchAccountInfo(host: String, username: String, password: String): AccountInfo? =
    withContext(Dispatchers.IO) {
        val u = URLEncoder.encode(username, "UTF-8")
        val p = URLEncoder.encode(password, "UTF-8")
        runCatching {
            val resp = client.newCall(
                Request.Builder().url("$host/player_api.php?username=$u&password=$p").build()
            ).execute()
            if (!resp.isSuccessful) return@runCatching null.also { resp.close() }
            val ui = gson.fromJson(resp.body?.string(), JsonObject::class.java)
                ?.getAsJsonObject("user_info") ?: return@runCatching null
            if (ui.get("auth")?.asInt != 1) return@runCatching null
            AccountInfo(
                ui.str("status"),
                ui.str("exp_date").toLongOrNull(),
                ui.str("max_connections").toIntOrNull() ?: 0,
                ui.str("active_cons").toIntOrNull() ?: 0,
                ui.str("is_trial") == "1",
            )
        }.getOrNull()
    }

private fun JsonObject.str(key: String): String =
    get(key)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asString }.getOrNull() } ?: ""

// Null or JSON-null elements and values that aren't numbers read as null.
private fun JsonElement?.asIntOrNull(): Int? =
    this?.takeUnless { it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }

// ── Stream URL builder ────────────────────────────────────────────────────

fun buildLiveUrl(streamId: Int) =
    "${Session.host}/live/${Session.username}/${Session.password}/$streamId.m3u8"

fun buildVodUrl(streamId: Int, ext: String) =
    "${Session.host}/movie/${Session.username}/${Session.password}/$streamId.$ext"

fun buildEpisodeUrl(episodeId: Int, ext: String) =
    "${Session.host}/series/${Session.username}/${Session.password}/$episodeId.$ext"

// ── Live TV ───────────────────────────────────────────────────────────────

// Payloads are read as a generic JsonArray and picked apart field by field;
// asInt/asString accept values sent either as numbers or as strings.
// Returns null on any network or parse failure.
private suspend fun fetchArray(url: String): JsonArray? = withContext(Dispatchers.IO) {
    runCatching {
        client.newCall(Request.Builder().url(url).build()).execute()
            .body?.string()?.let { gson.fromJson(it, JsonArray::class.java) }
    }.getOrNull()
}

private suspend fun fetchCategories(action: String): List<Category> =
    fetchArray(Session.apiUrl(action))?.mapNotNull { el ->
        // asString also accepts ids/names sent as bare JSON numbers;
        // entries with a missing or null field are skipped.
        runCatching {
            el.asJsonObject.run { Category(get("category_id").asString, get("category_name").asString) }
        }.getOrNull()
    }.orEmpty()

suspend fun getCategories(): List<Category> = fetchCategories("get_live_categories")

suspend fun getChannels(categoryId: String): List<Channel> =
    fetchArray(Session.apiUrl("get_live_streams", "&category_id=$categoryId"))?.mapNotNull { el ->
        runCatching {
            val o = el.asJsonObject
            Channel(
                id = o["stream_id"].asInt,
                name = o["name"].asString,
                iconUrl = o.str("stream_icon"),
                tvArchive = o["tv_archive"].asIntOrNull() == 1,
                epgChannelId = o.str("epg_channel_id"),
            )
        }.getOrNull()
    }.orEmpty()

// ── XMLTV EPG ─────────────────────────────────────────────────────────────

// Delivers the XMLTV response body to `consume` as a stream, without ever
// holding it as a String. Returns null on a failed or unsuccessful request.
suspend fun <T> withXmltvStream(consume: (java.io.InputStream) -> T): T? =
    withContext(Dispatchers.IO) {
        val url = "${Session.host}/xmltv.php?username=${URLEncoder.encode(Session.username, "UTF-8")}&password=${URLEncoder.encode(Session.password, "UTF-8")}"
        runCatching {
            epgClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val stream = resp.body?.byteStream() ?: return@use null
                val buffered = stream as? java.io.BufferedInputStream
                    ?: java.io.BufferedInputStream(stream, 65536)
                buffered.use { consume(it) }
            }
        }.getOrNull()
    }

// Streams programmes straight off the XMLTV XML via XmlPullParser instead
// of materialising the whole document, so only the in-progress programme
// is held in memory.
fun parseXmltvStreaming(
    input: java.io.InputStream,
    minStop: Long,
    // Called once per <channel> that has both an id and a display-name.
    onChannel: (epgChannelId: String, displayName: String) -> Unit = { _, _ -> },
    // (epgChannelId, startSec, stopSec, title, description) — called for
    // each programme that has a channel id and a title and ends after
    // minStop. Encoding and entity decoding are handled by the parser.
    emit: (id: String, start: Long, stop: Long, title: String, desc: String) -> Unit,
) {
    val parser = android.util.Xml.newPullParser()
    parser.setInput(input, "UTF-8")

    var chId: String? = null
    var start = 0L
    var stop = 0L
    var title: String? = null
    var inTitle = false
    var desc: String? = null
    var inDesc = false
    val descBuf = StringBuilder()
    // <channel> display-name capture. A feed can carry several
    // display-names — keep only the first.
    var chIdAttr: String? = null
    var chName: String? = null
    var inDisplayName = false

    var event = parser.eventType
    while (event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
        when (event) {
            org.xmlpull.v1.XmlPullParser.START_TAG -> when (parser.name) {
                "display-name" -> if (chIdAttr != null && chName == null) {
                    inDisplayName = true
                }
                "channel" -> {
                    chIdAttr = parser.getAttributeValue(null, "id")
                    chName = null
                }
                "programme" -> {
                    chId = parser.getAttributeValue(null, "channel")
                    start = parseXmltvTime(parser.getAttributeValue(null, "start") ?: "")
                    stop = parseXmltvTime(parser.getAttributeValue(null, "stop") ?: "")
                    title = null; inTitle = false
                    desc = null; inDesc = false
                }
                "title" -> if (title == null) { inTitle = true }
                "desc" -> if (desc == null) { inDesc = true; descBuf.setLength(0) }
            }
            org.xmlpull.v1.XmlPullParser.TEXT -> {
                if (inDisplayName) { chName = parser.text?.trim(); inDisplayName = false }
                if (inTitle) { title = parser.text?.trim(); inTitle = false }
                if (inDesc) parser.text?.let { descBuf.append(it) }
            }
            org.xmlpull.v1.XmlPullParser.END_TAG -> when (parser.name) {
                "channel" -> {
                    val id = chIdAttr; val name = chName
                    if (!id.isNullOrEmpty() && !name.isNullOrEmpty()) onChannel(id, name)
                    chIdAttr = null; chName = null
                }
                "desc" -> if (inDesc) {
                    desc = descBuf.toString().trim()
                    inDesc = false
                }
                "programme" -> {
                    val cId = chId
                    val t = title
                    if (!cId.isNullOrEmpty() && !t.isNullOrEmpty() && stop > minStop) {
                        emit(cId, start, stop, t, desc ?: "")
                    }
                    chId = null; title = null; desc = null
                }
            }
        }
        event = parser.next()
    }
}

// Parses Xtream/XMLTV date strings: "YYYYMMDDHHMMSS +zzzz" (timezone optional)
// into epoch seconds, using plain Gregorian arithmetic. Returns 0 when the
// string can't be read.
private fun parseXmltvTime(s: String): Long {
    var p = 0
    while (p < s.length && s[p] == ' ') p++
    if (s.length - p < 14) return 0L
    var v = 0L
    for (k in 0 until 14) {
        val c = s[p + k]
        if (c !in '0'..'9') return 0L
        v = v * 10 + (c - '0')
    }
    val year = (v / 10_000_000_000L).toInt()
    val month = (v / 100_000_000L % 100).toInt()
    val day = (v / 1_000_000L % 100).toInt()
    val hour = (v / 10_000L % 100).toInt()
    val minute = (v / 100L % 100).toInt()
    val second = (v % 100).toInt()
    if (month !in 1..12 || day !in 1..31) return 0L

    // days-from-civil — epoch days at 00:00 of the date.
    val y = if (month <= 2) year - 1 else year
    val era = Math.floorDiv(y.toLong(), 400L)
    val yoe = y - era * 400
    val doy = (153 * (month + (if (month > 2) -3 else 9)) + 2) / 5 + day - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    val days = era * 146097 + doe - 719468

    var epochSec = days * 86400L + hour * 3600L + minute * 60L + second

    // Timezone token: "+HHmm" / "-HHmm" / "+HH:mm" (optional, right after
    // the timestamp). Offset is subtracted to convert the wall clock to UTC.
    var q = p + 14
    while (q < s.length && s[q] == ' ') q++
    if (q < s.length && (s[q] == '+' || s[q] == '-')) {
        val sign = if (s[q] == '+') -1L else 1L
        if (q + 2 < s.length && s[q + 1].isDigit() && s[q + 2].isDigit()) {
            val oh = (s[q + 1] - '0') * 10 + (s[q + 2] - '0')
            var oi = q + 3
            if (oi < s.length && s[oi] == ':') oi++
            var om = 0
            if (oi + 1 < s.length && s[oi].isDigit() && s[oi + 1].isDigit()) {
                om = (s[oi] - '0') * 10 + (s[oi + 1] - '0')
            }
            if (oh in 0..23 && om in 0..59) epochSec += sign * (oh * 3600L + om * 60L)
        }
    }
    return epochSec
}

// ── VOD ───────────────────────────────────────────────────────────────────

suspend fun getVodCategories(): List<Category> = fetchCategories("get_vod_categories")

private fun JsonObject.toVodStream() = VodStream(
    id = get("stream_id").asInt,
    name = get("name").asString,
    // An empty stream_icon falls back to cover.
    cover = str("stream_icon").ifEmpty { str("cover") },
    rating = str("rating"),
    containerExtension = get("container_extension")?.asString ?: "mp4",
    // A null or non-numeric tmdb reads as 0.
    tmdbId = get("tmdb").asIntOrNull() ?: 0,
    // Epoch seconds, read as a Long.
    added = get("added")?.asLong ?: 0L,
)

suspend fun getVodStreams(categoryId: String): List<VodStream> =
    fetchArray(Session.apiUrl("get_vod_streams", "&category_id=$categoryId"))?.mapNotNull { el ->
        runCatching { el.asJsonObject.toVodStream() }.getOrNull()
    }.orEmpty()

suspend fun getVodInfo(vodId: Int): VodStream? = withContext(Dispatchers.IO) {
    runCatching {
        val body = client.newCall(
            Request.Builder().url(Session.apiUrl("get_vod_info", "&vod_id=$vodId")).build()
        ).execute().body?.string()
        val root = gson.fromJson(body, JsonObject::class.java) ?: return@runCatching null
        val info = root.getAsJsonObject("info") ?: JsonObject()
        val movie = root.getAsJsonObject("movie_data") ?: JsonObject()
        VodStream(
            id = vodId,
            name      = movie.str("name").ifEmpty { info.str("name") },
            cover     = info.str("movie_image").ifEmpty { info.str("cover_big") }.ifEmpty { info.str("cover") },
            rating    = info.str("rating"),
            containerExtension = movie.str("container_extension").ifEmpty { "mp4" },
            tmdbId    = info.get("tmdb_id").asIntOrNull() ?: 0,
        )
    }.getOrNull()
}


// ── Series ────────────────────────────────────────────────────────────────

suspend fun getSeriesCategories(): List<Category> = fetchCategories("get_series_categories")

private fun JsonObject.toSeriesItem() = SeriesItem(
    seriesId = get("series_id").asInt,
    name = get("name").asString,
    cover = str("cover"),
    plot = str("plot"),
    cast = str("cast"),
    genre = str("genre"),
    rating = str("rating"),
    tmdbId = get("tmdb_id").asIntOrNull() ?: 0,
    added = (get("last_modified") ?: get("added"))?.asLong ?: 0L,
)

suspend fun getSeriesItems(categoryId: String): List<SeriesItem> =
    fetchArray(Session.apiUrl("get_series", "&category_id=$categoryId"))?.mapNotNull { el ->
        runCatching { el.asJsonObject.toSeriesItem() }.getOrNull()
    }.orEmpty()

suspend fun getSeriesInfo(seriesId: Int): SeriesInfo? = withContext(Dispatchers.IO) {
    runCatching {
        val body = client.newCall(
            Request.Builder().url(Session.apiUrl("get_series_info", "&series_id=$seriesId")).build()
        ).execute().body?.string() ?: return@runCatching null

        val root = gson.fromJson(body, JsonObject::class.java) ?: return@runCatching null
        val info = root.getAsJsonObject("info") ?: return@runCatching null
        val item = SeriesItem(
            seriesId = seriesId,
            name   = info.str("name"),
            cover  = info.str("cover"),
            plot   = info.str("plot"),
            cast   = info.str("cast"),
            genre  = info.str("genre"),
            rating = info.str("rating"),
            tmdbId = info.get("tmdb_id").asIntOrNull() ?: info.get("tmdb").asIntOrNull() ?: 0,
        )

        val episodesObj = root.getAsJsonObject("episodes") ?: return@runCatching SeriesInfo(item, emptyMap())
        val episodeMap = mutableMapOf<Int, List<Episode>>()
        episodesObj.entrySet().forEach { (seasonKey, seasonEl) ->
            val seasonNum = seasonKey.toIntOrNull() ?: return@forEach
            val eps = seasonEl.asJsonArray.mapNotNull { el ->
                runCatching {
                    val o = el.asJsonObject
                    Episode(
                        id = o["id"].asString.toIntOrNull() ?: o["id"].asInt,
                        title = o["title"]?.asString?.takeIf { it.isNotEmpty() }
                            ?: "Episode ${o["episode_num"]?.asInt ?: ""}",
                        episodeNum = o["episode_num"]?.asInt ?: 0,
                        season = o["season"]?.asInt ?: seasonNum,
                        containerExtension = o["container_extension"]?.asString ?: "mkv",
                    )
                }.getOrNull()
            }
            episodeMap[seasonNum] = eps.sortedBy { it.episodeNum }
        }
        SeriesInfo(item, episodeMap)
    }.getOrNull()
}
