// Replacement for ESPN's scoreboards (site.api.espn.com) and TheSportsDB (www.thesportsdb.com): the
// catalogue's events placed around the current time, in the shapes the app reads.
package stubs.servers

import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class SportsStub(cat: JsonObject) {
    private val events = cat.arr("sports").objs()
    private val tsdb = cat.arr("tsdb").objs()
    private val espnDate = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC)
    private val day = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC)

    private fun at(minutes: Long) = Instant.ofEpochSecond((nowSec() / 60 + minutes) * 60)
    private fun status(state: String, detail: String) = mapOf("type" to mapOf("state" to state, "shortDetail" to detail, "detail" to detail))

    fun handle(r: Req): Reply {
        if (r.host == "www.thesportsdb.com") return tsdbReply(r)
        val path = Regex("/apis/site/v2/sports/(.+)/scoreboard").matchEntire(r.path)?.groupValues?.get(1) ?: return Reply.notFound
        // Without a dates parameter every event of the path is returned, not just the current
        // day's as on ESPN, and the answer holds only events, none of ESPN's leagues or day
        // fields.
        val range = r.query["dates"]?.split('-')
        return Reply.json(mapOf("events" to events.filter { it.str("path") == path }.filter { e ->
            range == null || day.format(at(e.get("start_min")?.asLong ?: 0)).let { it >= range[0] && it <= range[1] }
        }.map { e ->
            when {
                e.has("sessions") -> mapOf("id" to e.str("id"), "name" to e.str("name"), "shortName" to e.str("shortName"),
                    "circuit" to mapOf("fullName" to e.str("circuit"), "address" to mapOf("city" to e.str("city"))),
                    "competitions" to e.arr("sessions").objs().map { s ->
                        mapOf("id" to "${e.str("id")}_${s.str("type")}", "date" to espnDate.format(at(s.get("start_min").asLong)),
                            "status" to status(s.str("state"), s.str("type")), "type" to mapOf("abbreviation" to s.str("type")))
                    })
                e.has("bouts") -> mapOf("id" to e.str("id"), "name" to e.str("name"), "shortName" to e.str("name"),
                    "date" to espnDate.format(at(e.get("start_min").asLong)), "status" to status(e.str("state"), e.str("state")),
                    "competitions" to e.arr("bouts").map { b ->
                        mapOf("competitors" to b.asJsonArray.mapIndexed { i, f ->
                            val a = f.asJsonArray.map { it.asString }
                            mapOf("type" to "athlete", "id" to a[0], "order" to i + 1, "score" to "",
                                "athlete" to mapOf("fullName" to a[1], "shortName" to a[2]), "records" to listOf(mapOf("summary" to a[3])))
                        })
                    })
                else -> {
                    val (h, a) = listOf("home", "away").map { k -> e.arr(k).map { it.asString } }
                    val score = e.arr("score").map { it.asString }
                    fun team(t: List<String>, side: String, s: String) = mapOf("homeAway" to side, "score" to s, "team" to mapOf(
                        "displayName" to t[0], "abbreviation" to t[1], "color" to t[2], "logo" to "https://a.espncdn.com/i/teamlogos/${t[1]}.png"))
                    mapOf("id" to e.str("id"), "name" to "${a[0]} at ${h[0]}", "shortName" to "${a[1]} @ ${h[1]}",
                        "date" to espnDate.format(at(e.get("start_min").asLong)), "status" to status(e.str("state"), e.str("detail")),
                        "competitions" to listOf(mapOf("competitors" to listOf(team(h, "home", score.getOrElse(0) { "" }), team(a, "away", score.getOrElse(1) { "" })))))
                }
            }
        }))
    }

    private fun tsdbReply(r: Req): Reply {
        // Events carry only strEvent, strPoster and a dateEvent counted from today in UTC, far
        // fewer fields than TheSportsDB sends.
        fun shape(e: JsonObject) = mapOf("strEvent" to e.str("event"), "strPoster" to e.str("poster"),
            "dateEvent" to LocalDate.now(ZoneOffset.UTC).plusDays(e.get("day_offset").asLong).toString())
        return when (r.path) {
            "/api/v1/json/3/eventsnextleague.php" -> Reply.json(mapOf("events" to tsdb.filter { it.str("league") == r.query["id"] }.map(::shape)))
            "/api/v1/json/3/searchevents.php" -> {
                val words = (r.query["e"] ?: "").lowercase().split(' ').filter { it.isNotBlank() }
                val hits = tsdb.filter { e -> words.isNotEmpty() && words.all { e.str("event").lowercase().contains(it) } }
                Reply.json(mapOf("event" to hits.map(::shape).ifEmpty { null }))
            }
            else -> Reply.notFound
        }
    }
}
