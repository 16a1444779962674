/*
 * Wraps TMDB's REST API: it builds image URLs, fetches trending lists, loads movie, series and
 * season details, and resolves a raw IPTV label to a TMDB id. Every request goes through tmdbGet,
 * which runs on the IO dispatcher and reduces any failure to null. Each parser turns missing
 * fields into empty strings or zeros, so callers only need to null-check at the top level.
 * Requests use the device locale's TMDB language, and a second English request fills in blank
 * overviews or episode texts.
 */
package com.bravebex.livepro.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import kotlin.text.Regex
import kotlin.text.RegexOption

private val tmdbClient: OkHttpClient = baseHttpClient
/**
 * One Gson instance, shared by every parse in this file.
 */
private val tmdbGson: Gson = Gson()

// ── URLs d'images ──────────────────────────────────────────────────────────────

fun tmdbBackdropUrl(path: String) = "https://image.tmdb.org/t/p/original$path"
/**
 * The path is appended as-is, so it must already start with a slash; the parsers below store an
 * empty path when an image is missing.
 */
fun tmdbPosterUrl(path: String)   = "https://image.tmdb.org/t/p/w342$path"
fun tmdbProfileUrl(path: String)  = "https://image.tmdb.org/t/p/w185$path"
fun tmdbStillUrl(path: String)    = "https://image.tmdb.org/t/p/w300$path"

// ── Accueil (trending) ───────────────────────────────────────────────────────

private fun tmdbLang(): String = when (java.util.Locale.getDefault().language.lowercase()) {
    "fr" -> "fr-FR"
    "en" -> "en-US"
    "es" -> "es-ES"
    "de" -> "de-DE"
    "pl" -> "pl-PL"
    else -> "en-US"
}

/**
 * Compared with tmdbLang() to decide whether an extra English request can add anything;
 * unsupported locales already map to this value.
 */
private const val TMDB_EN = "en-US"

/**
 * extra is appended straight after the language parameter, so it must begin with "&". The default
 * lang is evaluated on each call, so locale changes take effect on the next request.
 */
private fun tmdbUrl(path: String, extra: String = "", lang: String = tmdbLang()) =
    "https://api.themoviedb.org/3/$path?api_key=YOUR_TMDB_API_KEY&language=$lang$extra"

/**
 * The blocking execute() runs on Dispatchers.IO. Exceptions from the call or from Gson are caught
 * by runCatching, so callers only ever see a JsonObject or null.
 */
private suspend fun tmdbGet(path: String, extra: String = "", lang: String = tmdbLang()): JsonObject? =
    withContext(Dispatchers.IO) {
        runCatching {
            val resp = tmdbClient.newCall(Request.Builder().url(tmdbUrl(path, extra, lang)).build()).execute()
            resp.body?.string()?.let { tmdbGson.fromJson(it, JsonObject::class.java) }
        }.getOrNull()
    }

/**
 * Each result is parsed on its own, so one malformed entry drops only that item. The resulting
 * list is then filtered to items that have a poster.
 */
private suspend fun fetchTmdbPage(path: String, mediaType: String): List<TmdbItem> =
    tmdbGet(path)
        ?.getAsJsonArray("results")
        ?.mapNotNull { el ->
            runCatching {
                val obj = el.asJsonObject
                // Movies carry "title" and TV shows carry "name". The lookup tries both, and an
                // entry with neither is skipped.
                TmdbItem(
                    id = obj["id"].asInt,
                    title = obj["title"]?.asString ?: obj["name"]?.asString ?: return@runCatching null,
                    mediaType = mediaType,
                    backdropPath = obj["backdrop_path"]?.asString ?: "",
                    posterPath = obj["poster_path"]?.asString ?: "",
                    overview = obj["overview"]?.asString ?: "",
                    voteAverage = obj["vote_average"]?.asDouble ?: 0.0
                )
            }.getOrNull()
        }
        ?.filter { it.posterPath.isNotEmpty() }
        ?: emptyList()

/**
 * Both lists use the daily trending window, and each item is tagged with the media type passed in.
 */
suspend fun getTrendingMovies(): List<TmdbItem> = fetchTmdbPage("trending/movie/day", "movie")
suspend fun getTrendingTv(): List<TmdbItem>     = fetchTmdbPage("trending/tv/day",    "tv")

// ── Détail film ────────────────────────────────────────────────────────────────

private fun parseCast(json: JsonObject) =
    json.getAsJsonObject("credits")?.getAsJsonArray("cast")
        ?.take(15)
        ?.mapNotNull { el ->
            runCatching {
                // Only the first 15 cast entries are read, and entries without a photo are dropped
                // afterwards, so the list can hold fewer than 15.
                val obj = el.asJsonObject
                TmdbCastMember(
                    name      = obj["name"]?.asString ?: return@runCatching null,
                    character = obj["character"]?.asString ?: "",
                    profilePath = obj["profile_path"]?.asString ?: ""
                )
            }.getOrNull()
        }
        ?.filter { it.profilePath.isNotEmpty() }
        ?: emptyList()

/**
 * Returns the key of the first video whose type is Trailer and whose site is YouTube, or "" when
 * there is none.
 */
private fun parseTrailerKey(json: JsonObject) =
    json.getAsJsonObject("videos")?.getAsJsonArray("results")
        ?.firstOrNull { it.asJsonObject["type"]?.asString == "Trailer" && it.asJsonObject["site"]?.asString == "YouTube" }
        ?.asJsonObject?.get("key")?.asString ?: ""

/**
 * Returns the first crew member whose job is Director, or "" when there is none.
 */
private fun parseDirector(json: JsonObject) =
    json.getAsJsonObject("credits")?.getAsJsonArray("crew")
        ?.firstOrNull { it.asJsonObject["job"]?.asString == "Director" }
        ?.asJsonObject?.get("name")?.asString ?: ""

/**
 * A single request appends credits and videos, so cast, director and trailer need no extra calls.
 * Returns null only when that request fails. releaseYear keeps the first four characters, e.g.
 * "2010-07-15" gives "2010".
 */
suspend fun getTmdbMovieDetails(tmdbId: Int): TmdbMovieDetail? {
    val json = tmdbGet("movie/$tmdbId", "&append_to_response=credits,videos") ?: return null
    val releaseDate = json["release_date"]?.asString ?: ""
    // Fallback EN si "overview" est vide dans la langue demandee
    val localOverview = json["overview"]?.asString.orEmpty()
    // The English request is made only when the localized overview is blank and the locale is not
    // English. If that request fails, the overview stays "".
    val overview = if (localOverview.isBlank() && tmdbLang() != TMDB_EN)
        tmdbGet("movie/$tmdbId", lang = TMDB_EN)?.get("overview")?.asString.orEmpty()
    else localOverview
    return TmdbMovieDetail(
        id          = json["id"]?.asInt ?: tmdbId,
        title       = json["title"]?.asString ?: "",
        overview    = overview,
        voteAverage = json["vote_average"]?.asDouble ?: 0.0,
        releaseYear = releaseDate.take(4),
        runtime     = json["runtime"]?.asInt ?: 0,
        genres      = json.getAsJsonArray("genres")?.mapNotNull { it.asJsonObject["name"]?.asString } ?: emptyList(),
        backdropPath = json["backdrop_path"]?.asString ?: "",
        posterPath  = json["poster_path"]?.asString ?: "",
        cast        = parseCast(json),
        director    = parseDirector(json),
        trailerKey  = parseTrailerKey(json)
    )
}

// ── Recherche film ─────────────────────────────────────────────────────────────

private val YEAR_RE = Regex("""\b(19|20)\d{2}\b""")
/**
 * Any of the three opening brackets may pair with any closing one, and nesting is not handled.
 */
private val PARENS_RE = Regex("""[\(\[\{][^\)\]\}]*[\)\]\}]""")
/**
 * Word boundaries stop codes embedded in words from matching, e.g. "HD" inside "SHADOW".
 */
private val QUALITY_RE = Regex(
    """\b(4K|8K|UHD|FHD|HD|SD|HDR|HEVC|H265|H264|X265|X264|1080P?|720P?|2160P?|480P?|DOLBY|ATMOS|MULTI|VOST(FR)?|TRUEFRENCH|VF[FIQ]?|VOSTFR)\b""",
    RegexOption.IGNORE_CASE
)

/** Extrait l'année (19xx/20xx) d'un libellé, ou null. */
fun extractYear(raw: String): String? = YEAR_RE.find(raw)?.value

/**
 * Nettoie un libellé IPTV pour en tirer un titre propre destiné à TMDB.
 * Gère les formats rencontrés :
 *  - préfixes de pack/banque ("4K | " → on garde ce qui suit le dernier "|")
 *  - tags de langue/groupe avant un tiret ("EN - ", "FR - ", "QUEBEC - FR - ")
 *  - qualité/éditions/codecs entre (), [], {}
 *  - mots-clés de qualité isolés (HD, FHD, HDR, HEVC, 1080p…)
 *  - indications de langue ("MULTI", "VOSTFR")
 */
fun cleanTitleForSearch(raw: String): String {
    // Example: "FR - Inception (2010) [4K]". Step 2 strips "FR - ", step 3 removes both bracket
    // groups, and collapsing spaces leaves "Inception".
    var s = raw
    // 1) Préfixe de titre figé type "4K | " / "PACK | " : garder la partie la plus à droite
    if (s.contains("|")) s = s.substringAfterLast("|")
    // 2) Tag court en MAJUSCULES/chiffres suivi d'un tiret au début ("EN - ", "FR - ", "4K - ")
    val dash = s.indexOf(" - ")
    // A dash at index 0 has no prefix to strip. The upper bound of 8 keeps titles like "Mission
    // Impossible - Fallout" intact. Lowercase letters also fail the check, so "Up - Extended" is
    // left unchanged.
    if (dash in 1..8) {
        val prefix = s.substring(0, dash)
        if (prefix.all { it.isUpperCase() || it.isDigit() || it == '-' || it == ' ' })
            s = s.substring(dash + 3)
    }
    // 3) Retirer tout contenu entre parenthèses/crochets (qualité, édition, codec)
    s = PARENS_RE.replace(s, " ")
    // 4) Mots-clés de qualité/resolution/langue isolés
    s = QUALITY_RE.replace(s, " ")
    s = s.replace(YEAR_RE, " ")  // l'année est conservée à part pour la recherche
    // Turns dotted or underscored labels into words, e.g. "The.Matrix" becomes "The Matrix".
    s = s.replace("_", " ").replace(".", " ")
    s = s.replace(Regex("""\s+"""), " ").trim()
    return s
}

/**
 * The year is read from the raw label, because cleaning removes it. If cleaning leaves nothing,
 * the raw label is searched instead. The query is capped at 80 characters before URL-encoding.
 */
private suspend fun tmdbSearchId(path: String, title: String): Int? {
    val clean = cleanTitleForSearch(title).ifBlank { title }
    val year = extractYear(title)
    val enc = URLEncoder.encode(clean.take(80), "UTF-8")
    // D'abord recherche précise avec l'année
    val yearParam = year?.let { "&" + (if (path.contains("/tv")) "first_air_date_year" else "year") + "=$it" } ?: ""
    // Takes TMDB's first, top-ranked result. A failed request also yields null here and so falls
    // through to the search without the year.
    val first = tmdbGet(path, "&query=$enc$yearParam")?.getAsJsonArray("results")?.firstOrNull()?.asJsonObject?.get("id")?.asInt
    if (first != null) return first
    // Fallback sans l'année si rien trouvé
    if (yearParam.isEmpty()) return null
    return tmdbGet(path, "&query=$enc")?.getAsJsonArray("results")?.firstOrNull()?.asJsonObject?.get("id")?.asInt
}

/** Cherche un film sur TMDB par titre et renvoie son id TMDB (ou null). */
suspend fun searchTmdbMovie(title: String): Int? = tmdbSearchId("search/movie", title)

// ── Détail série ───────────────────────────────────────────────────────────────

suspend fun getTmdbSeriesDetails(tmdbId: Int): TmdbSeriesDetail? {
    // Same flow as the movie details, except for the series-specific fields.
    val json = tmdbGet("tv/$tmdbId", "&append_to_response=credits,videos") ?: return null
    val firstAirDate = json["first_air_date"]?.asString ?: ""
    // Keeps at most two creator names, joined with ", ", e.g. "A, B"; an absent array gives "".
    val createdBy = json.getAsJsonArray("created_by")
        ?.mapNotNull { it.asJsonObject["name"]?.asString }
        ?.take(2)?.joinToString(", ") ?: ""
    val localOverview = json["overview"]?.asString.orEmpty()
    val overview = if (localOverview.isBlank() && tmdbLang() != TMDB_EN)
        tmdbGet("tv/$tmdbId", lang = TMDB_EN)?.get("overview")?.asString.orEmpty()
    else localOverview
    return TmdbSeriesDetail(
        id               = json["id"]?.asInt ?: tmdbId,
        name             = json["name"]?.asString ?: "",
        overview         = overview,
        voteAverage      = json["vote_average"]?.asDouble ?: 0.0,
        firstAirYear     = firstAirDate.take(4),
        genres           = json.getAsJsonArray("genres")?.mapNotNull { it.asJsonObject["name"]?.asString } ?: emptyList(),
        backdropPath     = json["backdrop_path"]?.asString ?: "",
        posterPath       = json["poster_path"]?.asString ?: "",
        cast             = parseCast(json),
        numberOfSeasons  = json["number_of_seasons"]?.asInt ?: 0,
        creator          = createdBy,
        trailerKey       = parseTrailerKey(json)
    )
}

// ── Épisodes ───────────────────────────────────────────────────────────────────

suspend fun getTmdbSeasonEpisodes(seriesId: Int, seasonNumber: Int): List<TmdbEpisodeDetail> {
    // A failed season request, or a response without an "episodes" array, gives an empty list.
    val json = tmdbGet("tv/$seriesId/season/$seasonNumber") ?: return emptyList()
    val episodes = json.getAsJsonArray("episodes")?.mapNotNull { el ->
        runCatching {
            val obj = el.asJsonObject
            TmdbEpisodeDetail(
                episodeNumber = obj["episode_number"]?.asInt ?: 0,
                name          = obj["name"]?.asString ?: "",
                overview      = obj["overview"]?.asString ?: "",
                stillPath     = obj["still_path"]?.asString ?: "",
                runtime       = obj["runtime"]?.asInt ?: 0
            )
        }.getOrNull()
    } ?: return emptyList()
    // Fallback EN pour les episodes ou name/overview manquent (langue demandee partielle)
    if (tmdbLang() == TMDB_EN) return episodes
    // At most one extra English request is made for the whole season, and only if some episode has
    // a blank name or overview.
    val needsFallback = episodes.any { it.name.isBlank() || it.overview.isBlank() }
    if (!needsFallback) return episodes
    val enEpisodes = tmdbGet("tv/$seriesId/season/$seasonNumber", lang = TMDB_EN)
        ?.getAsJsonArray("episodes")
        ?.mapNotNull {
            runCatching {
                val obj = it.asJsonObject
                // English entries without an episode number are skipped. If a number appears
                // twice, toMap keeps the last entry.
                val num = obj["episode_number"]?.asInt ?: return@runCatching null
                num to Pair(obj["name"]?.asString ?: "", obj["overview"]?.asString ?: "")
            }.getOrNull()
        }
        ?.toMap() ?: emptyMap()
    // Episodes are matched by number, and only their blank fields are filled. For example, episode
    // 3 with name "" takes the English name and keeps its localized overview. Episodes with no
    // English match, or every episode when the English request failed, are returned unchanged.
    return if (enEpisodes.isEmpty()) episodes else episodes.map { ep ->
        val en = enEpisodes[ep.episodeNumber] ?: return@map ep
        ep.copy(name = ep.name.ifBlank { en.first }, overview = ep.overview.ifBlank { en.second })
    }
}

/** Cherche une série sur TMDB par titre et renvoie son id TMDB (ou null). */
suspend fun searchTmdbTv(title: String): Int? = tmdbSearchId("search/tv", title)
