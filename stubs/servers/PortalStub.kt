// Replacement for the Xtream portals (any host name the panel config or a profile names): player_api.php,
// xmltv.php and the stream URLs, for the accounts, categories, channels, movies and series of the catalogue.
package stubs.servers

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class PortalStub(cat: JsonObject) {
    private val accounts = cat.arr("accounts").objs()
    private val waf = cat.getAsJsonObject("panel").arr("waf_hosts").map { it.asString }
    private val live = cat.getAsJsonObject("live")
    private val vod = cat.getAsJsonObject("vod")
    private val series = cat.getAsJsonObject("series")
    private val streamPath = Regex("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)(?:_(\\d+))?\\.(\\w+)")

    private fun account(host: String, u: String?, p: String?) = accounts.firstOrNull {
        it.str("username") == u && it.str("password") == p && it.arr("hosts").any { h -> h.asString == host }
    }

    fun handle(r: Req): Reply {
        if (r.host in waf) return Reply.text("<html><body>Access denied</body></html>", 403, "text/html")
        val acct = account(r.host, r.query["username"], r.query["password"])
        return when {
            r.path == "/player_api.php" ->
                if (acct == null) Reply.json(mapOf("user_info" to mapOf("auth" to 0)))
                else playerApi(acct, r.query)
            r.path == "/xmltv.php" -> if (acct == null) Reply.text("unauthorised", 401)
                else if (live.arr("no_guide_hosts").any { it.asString == r.host }) Reply.notFound
                else Reply.text(xmltv(), type = "application/xml")
            else -> stream(r)
        }
    }

    private fun playerApi(a: JsonObject, q: Map<String, String>): Reply {
        val catId = q["category_id"]
        fun <T> inCat(items: List<JsonObject>, f: (JsonObject) -> T) = items.filter { catId == null || it.str("cat") == catId }.map(f)
        fun cats(o: JsonObject) = o.arr("categories").objs().map { mapOf("category_id" to it.str("id"), "category_name" to it.str("name"), "parent_id" to 0) }
        val added = { o: JsonObject -> (nowSec() - o.get("added_days").asLong * 86400).toString() }
        // A category or movie with delay_ms answers that much later, like a slow portal.
        listOf(live.arr("categories"), vod.arr("categories"), series.arr("categories"), vod.arr("movies")).flatMap { it.objs() }
            .firstOrNull { it.has("delay_ms") && it.str("id") in listOf(q["category_id"], q["vod_id"]) }?.let { Thread.sleep(it.get("delay_ms").asLong) }
        return when (q["action"]) {
            null -> Reply.json(mapOf(
                "user_info" to mapOf(
                    "username" to a.str("username"), "auth" to 1, "status" to a.str("status"),
                    "exp_date" to (nowSec() + a.get("exp_days").asLong * 86400).toString(),
                    "is_trial" to if (a.get("is_trial").asBoolean) "1" else "0",
                    "active_cons" to a.str("active_cons"), "max_connections" to a.str("max_connections"),
                ),
                "server_info" to mapOf("timestamp_now" to nowSec()),
            ))
            "get_live_categories" -> Reply.json(cats(live))
            "get_vod_categories" -> Reply.json(cats(vod))
            "get_series_categories" -> Reply.json(cats(series))
            "get_live_streams" -> Reply.json(inCat(live.arr("channels").objs()) {
                mapOf("stream_id" to it.get("id").asInt, "name" to it.str("name"), "stream_icon" to "https://image.tmdb.org/t/p/w185/ch${it.get("id")}.png",
                    "epg_channel_id" to it.str("epg").ifEmpty { null }, "tv_archive" to it.get("archive").asInt, "category_id" to it.str("cat"))
            })
            "get_vod_streams" -> if (vod.arr("categories").objs().any { it.str("id") == catId && it.str("broken") == "true" }) Reply.text("unavailable", 503)
                else Reply.json(inCat(vod.arr("movies").objs()) {
                mapOf("stream_id" to it.get("id").asInt, "name" to it.str("name"), "stream_icon" to "https://image.tmdb.org/t/p/w342/m${it.get("id")}.jpg",
                    "rating" to it.str("rating"), "container_extension" to it.str("ext"), "tmdb" to it.get("tmdb").asInt.takeIf { t -> t > 0 }?.toString(),
                    "added" to added(it), "category_id" to it.str("cat"))
            })
            "get_vod_info" -> {
                val m = vod.arr("movies").objs().firstOrNull { it.get("id").asString == q["vod_id"] }
                    ?: return Reply.json(mapOf("info" to JsonArray(), "movie_data" to JsonArray()))
                Reply.json(mapOf(
                    "info" to mapOf("name" to m.str("name"), "movie_image" to "https://image.tmdb.org/t/p/w342/m${m.get("id")}.jpg",
                        "rating" to m.str("rating"), "tmdb_id" to m.get("tmdb").asInt),
                    "movie_data" to mapOf("stream_id" to m.get("id").asInt, "name" to m.str("name"), "container_extension" to m.str("ext")),
                ))
            }
            "get_series" -> Reply.json(inCat(series.arr("items").objs()) {
                mapOf("series_id" to it.get("id").asInt, "name" to it.str("name"), "cover" to "https://image.tmdb.org/t/p/w342/s${it.get("id")}.jpg",
                    "plot" to it.str("plot"), "cast" to it.str("cast"), "genre" to it.str("genre"), "rating" to it.str("rating"),
                    "tmdb" to it.get("tmdb").asInt, "last_modified" to added(it), "category_id" to it.str("cat"))
            })
            "get_series_info" -> {
                // Episode numbers come from each episode's position in its season, and
                // container_extension is always mkv, where a real Xtream portal sends the stored
                // values.
                val s = series.arr("items").objs().firstOrNull { it.get("id").asString == q["series_id"] }
                    ?: return Reply.json(mapOf("info" to JsonArray(), "episodes" to JsonArray()))
                Reply.json(mapOf(
                    "info" to mapOf("name" to s.str("name"), "cover" to "https://image.tmdb.org/t/p/w342/s${s.get("id")}.jpg", "plot" to s.str("plot"),
                        "cast" to s.str("cast"), "genre" to s.str("genre"), "rating" to s.str("rating"), "tmdb_id" to s.get("tmdb").asInt),
                    "episodes" to s.getAsJsonObject("seasons").entrySet().associate { (season, eps) ->
                        season to eps.asJsonArray.objs().mapIndexed { i, e ->
                            mapOf("id" to e.str("id"), "title" to e.str("title"), "episode_num" to i + 1,
                                "season" to season.toInt(), "container_extension" to "mkv")
                        }
                    },
                ))
            }
            else -> Reply.json(emptyList<Any>())
        }
    }

    /** Channels, and for each one programmes of a fixed length from three hours ago to a day ahead. */
    private fun xmltv(): String {
        val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)
        val len = live.get("programme_minutes").asLong * 60
        val titles = live.arr("programme_titles").map { it.asString }
        // The guide is generated rather than copied from a real portal's data: with
        // programme_minutes 30, len is 1800, so programmes start on whole half-hours from the slot
        // holding three hours ago, and each channel cycles through programme_titles starting at
        // its own index.
        val first = (nowSec() - 3 * 3600) / len * len
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub\">\n")
        val chans = live.arr("epg_channels").objs()
        for (c in chans) sb.append("<channel id=\"${c.str("id")}\"><display-name>${esc(c.str("name"))}</display-name></channel>\n")
        chans.forEachIndexed { ci, c ->
            var t = first; var n = 0
            while (t < nowSec() + 24 * 3600) {
                val title = titles[(ci + n) % titles.size]
                sb.append("<programme start=\"${fmt.format(Instant.ofEpochSecond(t))} +0000\" stop=\"${fmt.format(Instant.ofEpochSecond(t + len))} +0000\" channel=\"${c.str("id")}\">")
                    .append("<title>${esc(title)}</title><desc>${esc("$title on ${c.str("name")}.")}</desc></programme>\n")
                t += len; n++
            }
        }
        return sb.append("</tv>\n").toString()
    }

    private fun stream(r: Req): Reply {
        val m = streamPath.matchEntire(r.path) ?: return Reply.notFound
        val (kind, u, p, idText, seg, ext) = m.destructured
        account(r.host, u, p) ?: return Reply.text("unauthorised", 403)
        val id = idText.toInt()
        // Movies and episodes all get the same 30-second silent MP3 whatever the URL's extension,
        // labelled video/mp4 or video/x-matroska, where a real portal sends the stored file.
        return when (kind) {
            "live" -> {
                val ch = live.arr("channels").objs().firstOrNull { it.get("id").asInt == id } ?: return Reply.notFound
                // Live URLs give HLS playlists of silent packed-audio MP3 segments named
                // <id>_<seq>.mp3, not the MPEG-TS video a real Xtream live URL gives.
                if (ch.get("broken")?.asBoolean == true) Reply.text("stream unavailable", 503)
                else if (ext == "m3u8") Reply.text(Media.livePlaylist(id), type = "application/vnd.apple.mpegurl")
                else Reply(200, "audio/mpeg", Media.liveSegment(seg.toLong()))
            }
            "movie" -> if (vod.arr("movies").objs().any { it.get("id").asInt == id }) Reply(200, "video/mp4", Media.file()) else Reply.notFound
            else -> if (series.arr("items").objs().any { s -> s.getAsJsonObject("seasons").entrySet().any { (_, eps) -> eps.asJsonArray.objs().any { it.get("id").asInt == id } } })
                Reply(200, "video/x-matroska", Media.file()) else Reply.notFound
        }
    }
}
