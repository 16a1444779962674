/*
 * Builds one list of current and upcoming sports events from a fixed set of ESPN scoreboard
 * endpoints. getUpcomingEvents fetches each endpoint in parallel through fetchEndpointEvents,
 * which drops finished or out-of-window events and maps each remaining event or F1 session to a
 * SportEvent. Images come from a per-league table, or from TheSportsDB posters found through
 * fetchUfcPoster or fetchSoccerPoster, which use tsdbGet, tsdbParse and matchByDate. Two
 * concurrent maps are shared across the parallel fetches: lastGoodByEndpoint holds each endpoint's
 * last parsed result, and posterCache holds poster lookups per ESPN event id.
 */
package com.bravebex.livepro.network

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Request

// ── Events aggregation (ESPN) ─────────────────────────────────────────────
// Aggregates ESPN scoreboards. League images come from a per-league map (LEAGUE_IMAGES).

// League name substring → TheSportsDB banner/fanart URLs.
private val LEAGUE_IMAGES: Map<String, LeagueImages> = mapOf(
    "Champions League" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/vxp99n1696614859.jpg","https://r2.thesportsdb.com/images/media/league/fanart/08goac1732585837.jpg"),
    "Europa League" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/opjw7l1718777604.jpg","https://r2.thesportsdb.com/images/media/league/fanart/o6ornh1718779133.jpg"),
    "Premier League" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/xe1es51638921786.jpg","https://r2.thesportsdb.com/images/media/league/fanart/odberp1725731801.jpg"),
    "La Liga" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/ua8q901726416940.jpg","https://r2.thesportsdb.com/images/media/league/fanart/6am8r81707716890.jpg"),
    "Bundesliga" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/uhbja71659859626.jpg","https://r2.thesportsdb.com/images/media/league/fanart/uststt1422059550.jpg"),
    "Serie A" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/oxmop11580643786.jpg","https://r2.thesportsdb.com/images/media/league/fanart/spqxtv1425356374.jpg"),
    "Ligue 1" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/4tgvp81598649992.jpg","https://r2.thesportsdb.com/images/media/league/fanart/aed3181711691515.jpg"),
    "World Cup" to LeagueImages("https://r2.thesportsdb.com/images/media/league/fanart/hrs37a1724783054.jpg","https://r2.thesportsdb.com/images/media/league/fanart/khn32z1724783054.jpg"),
    "International Friendly" to LeagueImages("https://r2.thesportsdb.com/images/media/league/fanart/hrs37a1724783054.jpg","https://r2.thesportsdb.com/images/media/league/fanart/khn32z1724783054.jpg"),
    "MLS" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/ycqd1a1557524672.jpg","https://r2.thesportsdb.com/images/media/league/fanart/rsypuy1422060998.jpg"),
    "Liga MX" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/o34vth1570281270.jpg","https://r2.thesportsdb.com/images/media/league/fanart/vvvuqp1422247260.jpg"),
    "NBA" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/eho3yl1744800503.jpg","https://r2.thesportsdb.com/images/media/league/fanart/wtqwqq1453033773.jpg"),
    "Formula 1" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/srsuyy1421852767.jpg","https://r2.thesportsdb.com/images/media/league/fanart/hreocd1620552411.jpg"),
    "UFC" to LeagueImages("https://r2.thesportsdb.com/images/media/league/banner/rwyuqv1463908317.jpg","https://r2.thesportsdb.com/images/media/league/fanart/vrutwv1463859748.jpg"),
)

/**
 * Every ESPN and TheSportsDB request in this file goes through this one client and this one Gson
 * instance.
 */
private val espnClient = baseHttpClient
private val espnGson = Gson()

/**
 * Each entry's league string is matched exactly against skipLeagues, and by substring against
 * LEAGUE_IMAGES keys, so renaming a league affects both.
 */
private val ENDPOINTS = listOf(
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/soccer/eng.1/scoreboard", SportType.SOCCER, "Premier League"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/soccer/esp.1/scoreboard", SportType.SOCCER, "La Liga"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/soccer/ger.1/scoreboard", SportType.SOCCER, "Bundesliga"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/soccer/ita.1/scoreboard", SportType.SOCCER, "Serie A"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/soccer/fra.1/scoreboard", SportType.SOCCER, "Ligue 1"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/soccer/uefa.champions/scoreboard", SportType.SOCCER, "Champions League"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/soccer/uefa.europa/scoreboard", SportType.SOCCER, "Europa League"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/soccer/fifa.world/scoreboard", SportType.SOCCER, "World Cup"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/soccer/usa.1/scoreboard", SportType.SOCCER, "MLS"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/soccer/mex.1/scoreboard", SportType.SOCCER, "Liga MX"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/soccer/fifa.friendly/scoreboard", SportType.SOCCER, "International Friendly"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/basketball/nba/scoreboard", SportType.BASKETBALL, "NBA"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/racing/f1/scoreboard", SportType.F1, "Formula 1"),
    Endpoint("https://site.api.espn.com/apis/site/v2/sports/mma/ufc/scoreboard", SportType.UFC, "UFC"),
)
// League names of all ENDPOINTS, in the same order
val LIVE_EVENT_LEAGUES: List<String> = ENDPOINTS.map { it.league }

// Last successful fetch per endpoint. Returned as the fallback instead of an empty list
// when a fetch fails, so the last loaded events keep showing.
private val lastGoodByEndpoint = java.util.concurrent.ConcurrentHashMap<String, List<SportEvent>>()

/**
 * skipLeagues must hold exact Endpoint.league values. The sort puts live events first, because
 * false sorts before true, and then orders by start time. For example, a live game at 18:00 comes
 * before a pre-game at 17:00.
 */
suspend fun getUpcomingEvents(skipLeagues: Set<String> = emptySet()): List<SportEvent> = withContext(Dispatchers.IO) {
    // Times throughout are epoch seconds, not milliseconds.
    val now    = System.currentTimeMillis() / 1000L
    // This is 30 days, or 2,592,000 seconds, ahead. Soccer requests only ask ESPN for dates up to
    // 14 days ahead.
    val window = now + 30 * 24 * 3600L
    // Each endpoint runs in its own async on the IO dispatcher, so the blocking HTTP calls
    // overlap. awaitAll returns the lists in ENDPOINTS order before the global sort.
    coroutineScope {
        ENDPOINTS.filter { it.league !in skipLeagues }
            .map { ep -> async { fetchEndpointEvents(ep, now, window) } }
            .awaitAll()
            .flatten()
            .sortedWith(compareBy({ !it.isLive }, { it.startTime }))
    }
}

/** Images of the first LEAGUE_IMAGES key contained in the league name (ignoring case), or null. */
private fun leagueImages(league: String): LeagueImages? =
    LEAGUE_IMAGES.entries.firstOrNull { league.contains(it.key, true) }?.value

// Excludes teams whose name contains "israel" or whose abbreviation is "isr".
private fun isExcludedTeam(t: TeamInfo?): Boolean {
    // A null team or a missing field becomes "", so a missing side never causes exclusion.
    val name = t?.displayName?.lowercase().orEmpty()
    val abbr = t?.abbreviation?.lowercase().orEmpty()
    return name.contains("israel") || abbr == "isr"
}

/**
 * Returns the filtered events for one endpoint. If the request or top-level parse fails, it
 * returns the last stored list for ep.url, or an empty list when none exists. A successful parse
 * replaces that snapshot, even when every event was filtered out.
 */
private fun fetchEndpointEvents(ep: Endpoint, now: Long, window: Long): List<SportEvent> {
    val all = mutableListOf<SportEvent>()
    // Soccer endpoints are queried for a date range from yesterday to two weeks ahead.
    val url = if (ep.sport == SportType.SOCCER) {
        // The dates are in UTC. If today is 2024-01-15, the query becomes
        // "?dates=20240114-20240129".
        val today = LocalDate.now(ZoneOffset.UTC)
        val fmt = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US)
        "${ep.url}?dates=${fmt.format(today.minusDays(1))}-${fmt.format(today.plusDays(14))}"
    } else ep.url

    // Each failure path inside this try returns from the whole function with the fallback, so only
    // a real events array reaches the loop.
    val eventsArr: JsonArray = try {
        val resp = espnClient.newCall(Request.Builder().url(url).build()).execute()
        // A failed request or a response without events returns the last good snapshot.
        val body = resp.body?.string() ?: return lastGoodByEndpoint[ep.url] ?: all
        espnGson.fromJson(body, JsonObject::class.java)?.getAsJsonArray("events")
            ?: return lastGoodByEndpoint[ep.url] ?: all
    } catch (e: Exception) { return lastGoodByEndpoint[ep.url] ?: all }

    // Looked up once per endpoint by substring, so a league with no key gets null and empty image
    // URLs.
    val imgs = leagueImages(ep.league)
    for (el in eventsArr) {
      // Per-event guard: a malformed event is skipped, the rest of the league is kept.
      try {
        val ev = el.asJsonObject

        // ── F1: one entry per session that isn't over ──
        if (ep.sport == SportType.F1) {
            // In the F1 branch, one ESPN event is a Grand Prix and its competitions are the
            // individual sessions. This continue skips the whole Grand Prix.
            val gpName   = ev.get("name")?.asString ?: ev.get("shortName")?.asString ?: continue
            val gpShort  = ev.get("shortName")?.asString ?: gpName
            val circuit  = ev.getAsJsonObject("circuit")
            val trackName = circuit?.get("fullName")?.asString ?: ""
            val city     = circuit?.getAsJsonObject("address")?.get("city")?.asString ?: ""
            // Empty parts are dropped before joining, giving "Track · City", just one of them, or
            // "".
            val venueStr = listOf(trackName, city).filter { it.isNotEmpty() }.joinToString(" · ")
            // Only "post" is dropped here. Every other state, including unknown or empty, is
            // treated as upcoming.
            val competitions = ev.getAsJsonArray("competitions") ?: continue

            for (compEl in competitions) {
              try {
                val comp        = compEl.asJsonObject
                val compStatus  = comp.getAsJsonObject("status")?.getAsJsonObject("type") ?: continue
                val compState   = compStatus.get("state")?.asString ?: ""
                if (compState == "post") continue // session over

                val sessionAbbr = comp.getAsJsonObject("type")?.get("abbreviation")?.asString ?: ""
                // Known abbreviations get full names. Any other abbreviation is shown as is, and
                // an empty one becomes "Session".
                val sessionName = when (sessionAbbr) {
                    "Sprint"     -> "Sprint Race"
                    "SprintQual" -> "Sprint Qualifying"
                    "FP1"        -> "Free Practice 1"
                    "FP2"        -> "Free Practice 2"
                    "FP3"        -> "Free Practice 3"
                    "Qual"       -> "Qualifying"
                    "Race"       -> "Race"
                    else         -> sessionAbbr.ifEmpty { "Session" }
                }
                val compDate  = comp.get("date")?.asString ?: continue
                val startTime = parseEspnDate(compDate)
                val live      = compState == "in"
                // A non-live session that started more than 3 hours (10,800 s) ago is skipped,
                // even if ESPN has not marked it "post".
                if (!live && startTime < now - 3 * 3600L) continue
                // Live sessions always pass the window check
                if (!live && startTime > window) continue

                val detail  = compStatus.get("shortDetail")?.asString
                    ?: compStatus.get("detail")?.asString ?: ""
                // Without a session id, the id is built as "<eventId>_<abbr>", for example
                // "401_FP1".
                val compId  = comp.get("id")?.asString ?: "${ev.get("id")?.asString}_$sessionAbbr"
                all.add(
                    SportEvent(
                        id          = compId,
                        name        = "$sessionName — $gpName",
                        shortName   = "${sessionAbbr.ifEmpty { sessionName }} · $gpShort",
                        sport       = SportType.F1,
                        league      = ep.league,
                        isLive      = live,
                        startTime   = startTime,
                        homeTeam    = null,
                        awayTeam    = null,
                        homeScore   = "",
                        awayScore   = "",
                        statusDetail = detail,
                        leagueLogoUrl = "https://a.espncdn.com/i/teamlogos/leagues/500/f1.png",
                        venue       = venueStr,
                        heroImageUrl = imgs?.banner ?: "",
                        cardImageUrl = imgs?.fanart ?: "",
                        city        = city,
                    )
                )
              } catch (_: Exception) { /* malformed session — skip it, keep the rest */ }
            }
            // Moves to the next Grand Prix so that F1 events never reach the team and fighter
            // handling below.
            continue
        }

        // For non-F1 sports, status and date are read from the event itself rather than from each
        // competition.
        val status     = ev.getAsJsonObject("status")?.getAsJsonObject("type") ?: continue
        val state      = status.get("state")?.asString ?: ""
        if (state == "post") continue

        val isLive     = state == "in"
        // A missing date skips the event. An unparseable date gives 0, so a non-live event is then
        // dropped by the 3-hour check, while a live one is kept and sorts first.
        val startTime  = parseEspnDate(ev.get("date")?.asString ?: continue)
        // Non-live events that started more than 3 hours ago are skipped.
        if (!isLive && startTime < now - 3 * 3600L) continue
        // Non-live events beyond the window are skipped.
        if (!isLive && startTime > window) continue

        val statusText = status.get("shortDetail")?.asString
            ?: status.get("detail")?.asString ?: ""

        val competitionsArr = ev.getAsJsonArray("competitions")
        // UFC uses the last element of competitions, and the other sports use the first. An event
        // without competitions keeps null teams and empty scores.
        val comp = if (competitionsArr == null || competitionsArr.size() == 0) null else
            if (ep.sport == SportType.UFC) competitionsArr.get(competitionsArr.size() - 1).asJsonObject
            else                           competitionsArr.get(0).asJsonObject

        var home: TeamInfo? = null; var away: TeamInfo? = null
        var hs = ""; var aws = ""
        // Fills the home and away slots and their scores. A later competitor can overwrite an
        // earlier one in the same slot.
        comp?.getAsJsonArray("competitors")?.forEach { cEl ->
            val c     = cEl.asJsonObject
            val score = c.get("score")?.asString ?: ""

            if (ep.sport == SportType.UFC && c.get("type")?.asString == "athlete") {
                val athleteId   = c.get("id")?.asString ?: ""
                val athleteObj  = c.getAsJsonObject("athlete")
                val recordsArr  = c.getAsJsonArray("records")
                val record      = recordsArr?.firstOrNull()?.asJsonObject?.get("summary")?.asString ?: ""
                val displayName = athleteObj?.get("fullName")?.asString ?: ""
                // If the athlete has no shortName, the record summary from the first record is
                // shown in its place.
                val shortName   = athleteObj?.get("shortName")?.asString ?: record
                val headshotUrl = if (athleteId.isNotEmpty())
                    "https://a.espncdn.com/i/headshots/mma/players/full/$athleteId.png" else ""
                val fighter = TeamInfo(displayName, shortName, headshotUrl, "#1A2035")
                // The competitor with order 1 takes the home slot, as does any fighter that
                // arrives while home is still empty. All others take away.
                if ((c.get("order")?.asInt ?: 0) == 1 || home == null) { home = fighter; hs = score }
                else { away = fighter; aws = score }
            } else {
                val ha   = c.get("homeAway")?.asString ?: ""
                val t    = c.getAsJsonObject("team") ?: return@forEach
                val name = t.get("displayName")?.asString ?: t.get("name")?.asString ?: ""
                val abbr = t.get("abbreviation")?.asString ?: ""
                val logo = t.get("logo")?.asString ?: ""
                // Colors arrive without '#'. The default is prefixed the same way, giving
                // "#1A2035", the same value the fighter branch hard-codes.
                val color= t.get("color")?.asString ?: "1A2035"
                val info = TeamInfo(name, abbr, logo, "#$color")
                // The homeAway flag decides first. Competitors without it fill home first and then
                // away, in array order.
                when {
                    ha == "home" -> { home = info; hs = score }
                    ha == "away" -> { away = info; aws = score }
                    home == null -> { home = info; hs = score }
                    else         -> { away = info; aws = score }
                }
            }
        }

        // Runs after both sides are built, so a match on either side drops the whole event.
        if (isExcludedTeam(home) || isExcludedTeam(away)) continue
        // Also drop by event name, which covers events without matching team objects.
        if (ev.get("name")?.asString.orEmpty().contains("israel", true)) continue

        val evName    = ev.get("name")?.asString ?: ""
        val evId      = ev.get("id")?.asString ?: ""
        // TheSportsDB poster for UFC events and for soccer fixtures; "" when none is found.
        val tsdbPoster = when (ep.sport) {
            // Each UFC event in the list triggers a lookup, but repeated refreshes are served from
            // posterCache.
            SportType.UFC    -> fetchUfcPoster(evId, evName, startTime)
            // Soccer: only live fixtures or those starting within the next two days.
            SportType.SOCCER -> if (isLive || startTime < now + 2 * 24 * 3600L)
                fetchSoccerPoster(evId, home?.displayName ?: "", away?.displayName ?: "",
                    home?.abbreviation ?: "", away?.abbreviation ?: "", startTime) else ""
            else             -> ""
        }
        // A found poster replaces both the hero and card images, and hasPoster records that.
        // Otherwise the league banner and fanart are used, or "" when the league has no entry.
        all.add(SportEvent(
            id          = evId,
            name        = evName,
            shortName   = ev.get("shortName")?.asString ?: evName,
            sport       = ep.sport,
            league      = ep.league,
            isLive      = isLive,
            startTime   = startTime,
            homeTeam    = home,
            awayTeam    = away,
            homeScore   = hs,
            awayScore   = aws,
            statusDetail = statusText,
            leagueLogoUrl = if (ep.sport == SportType.UFC) "https://a.espncdn.com/i/teamlogos/leagues/500/ufc.png" else "",
            heroImageUrl = tsdbPoster.ifEmpty { imgs?.banner ?: "" },
            cardImageUrl = tsdbPoster.ifEmpty { imgs?.fanart ?: "" },
            hasPoster   = tsdbPoster.isNotEmpty(),
        ))
      } catch (_: Exception) { /* one bad event — skip it, keep the rest of the league */ }
    }

    // This is reached only after the full loop, keyed by the base URL without the dates query, so
    // a soccer fallback may come from an earlier day's range.
    lastGoodByEndpoint[ep.url] = all
    return all
}

private fun parseEspnDate(s: String): Long {
    // Format from ESPN: "2024-01-15T20:00Z" (no seconds)
    return try {
        // The 'Z' is matched as a literal, and UTC is applied here. For example,
        // "2024-01-15T20:00Z" becomes 1705348800. Any other shape, such as one with seconds,
        // returns 0.
        LocalDateTime.parse(s, ESPN_DATE_FMT).toEpochSecond(ZoneOffset.UTC)
    } catch (e: Exception) { 0L }
}

// ── TheSportsDB posters (free key "3") ────────────────────────────────────
// strPoster URLs are cached per event id in a ConcurrentHashMap — "" = looked up,
// nothing found.

private val posterCache = java.util.concurrent.ConcurrentHashMap<String, String>()
/**
 * Used by parseEspnDate. Exactly minute precision is expected.
 */
private val ESPN_DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'", Locale.US)
private val TSDB_DAY_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
// ESPN team names → TheSportsDB team names.
private val TSDB_TEAM_ALIASES = mapOf("United States" to "USA", "Czechia" to "Czech Republic")

/** One GET, JSON or null — never throws. */
private fun tsdbGet(url: String): JsonObject? = try {
    // Returns null on a missing body, a network error or invalid JSON, so callers only check for
    // null.
    espnClient.newCall(Request.Builder().url(url).build()).execute().body
        ?.string()?.let { espnGson.fromJson(it, JsonObject::class.java) }
} catch (_: Exception) { null }

/**
 * Reads the array under arrayKey ("events" for the league feed, "event" for search). Entries
 * without a non-blank strPoster, or that fail to parse, are dropped. A missing or non-array value
 * gives an empty list.
 */
private fun tsdbParse(json: JsonObject?, arrayKey: String): List<TsdbEvent> =
    (json?.get(arrayKey) as? JsonArray)?.mapNotNull {
        try {
            val o = it.asJsonObject
            val poster = o.get("strPoster")?.asString
            if (poster.isNullOrBlank()) null
            else TsdbEvent(o.get("dateEvent")?.asString ?: "",
                o.get("strEvent")?.asString ?: "", poster)
        } catch (_: Exception) { null }
    } ?: emptyList()

/**
 * Turns epoch seconds into a UTC calendar day, for example 1705348800 becomes "2024-01-15",
 * matching TheSportsDB's dateEvent format.
 */
private fun day(startTimeSec: Long): String =
    TSDB_DAY_FMT.format(java.time.Instant.ofEpochSecond(startTimeSec).atZone(ZoneOffset.UTC))

/**
 * Returns the first candidate dated on the same UTC day. Failing that, it returns the first within
 * ±1 day, so an event at 2024-01-15 accepts "2024-01-16" on the second pass. Unparseable dates
 * never match, and no match gives "".
 */
private fun matchByDate(candidates: List<TsdbEvent>, startTimeSec: Long): String {
    if (candidates.isEmpty()) return ""
    val d = day(startTimeSec)
    candidates.firstOrNull { it.date == d }?.let { return it.poster }
    // Otherwise accept a candidate dated within one day.
    candidates.firstOrNull { c ->
        try { kotlin.math.abs(java.time.LocalDate.parse(c.date).toEpochDay() -
            java.time.LocalDate.parse(d).toEpochDay()) <= 1 } catch (_: Exception) { false }
    }?.let { return it.poster }
    return ""
}

/**
 * Combines the league feed and the name search into one candidate list. The result, including "",
 * is cached by ESPN event id, so a miss is not retried while the cache holds it.
 */
private fun fetchUfcPoster(eventId: String, eventName: String, startTimeSec: Long): String {
    // A cached "" returns immediately, with no requests made.
    posterCache[eventId]?.let { return it }
    val candidates = mutableListOf<TsdbEvent>()
    // 1) league feed (UFC league id 4443)
    candidates += tsdbParse(tsdbGet("https://www.thesportsdb.com/api/v1/json/3/eventsnextleague.php?id=4443"), "events")
    // 2) name search ("UFC 328")
    val number = Regex("UFC\\s+\\d+", RegexOption.IGNORE_CASE).find(eventName)?.value
    // Names without "UFC <number>", for example "UFC Fight Night", only use the league feed.
    if (number != null)
        candidates += tsdbParse(tsdbGet(
            "https://www.thesportsdb.com/api/v1/json/3/searchevents.php?e=" +
                java.net.URLEncoder.encode(number, "UTF-8")), "event")
    // League-feed candidates come first, so they win ties in both date passes.
    var poster = matchByDate(candidates, startTimeSec)
    // 3) last resort: name match ignoring date
    if (poster.isEmpty() && number != null)
        poster = candidates.firstOrNull { it.name.contains(number, true) }?.poster ?: ""
    posterCache[eventId] = poster
    return poster
}

/** Poster for a specific fixture, searched by its home/away names and cached by its ESPN id. */
private fun fetchSoccerPoster(
    eventId: String, home: String, away: String, homeAbbr: String, awayAbbr: String, startTimeSec: Long,
): String {
    // Returns before the cache, so fixtures with a blank side are neither searched nor cached.
    if (home.isBlank() || away.isBlank()) return ""
    posterCache[eventId]?.let { return it }
    // Aliases apply only to full names that match exactly. Abbreviations are passed through
    // unchanged.
    val h = TSDB_TEAM_ALIASES[home] ?: home
    val a = TSDB_TEAM_ALIASES[away] ?: away
    var poster = searchSoccerPoster(startTimeSec, h, a)
    // Retry with abbreviations when the full names found nothing.
    if (poster.isEmpty() && homeAbbr.isNotBlank() && awayAbbr.isNotBlank())
        poster = searchSoccerPoster(startTimeSec, homeAbbr, awayAbbr)
    // Caches the result even when nothing was found, so a fixture is searched at most once per
    // cache lifetime.
    posterCache[eventId] = poster
    return poster
}

/**
 * Searches for the URL-encoded "home vs away" string, for example "Arsenal vs Chelsea" sent as
 * "Arsenal+vs+Chelsea". It then picks among the results by date, as matchByDate does.
 */
private fun searchSoccerPoster(startTimeSec: Long, h: String, a: String): String = matchByDate(
    tsdbParse(tsdbGet(
        "https://www.thesportsdb.com/api/v1/json/3/searchevents.php?e=" +
            java.net.URLEncoder.encode("$h vs $a", "UTF-8")), "event"), startTimeSec)
