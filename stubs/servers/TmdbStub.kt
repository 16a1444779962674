// Replacement for TMDB's API (api.themoviedb.org/3): trending, movie and TV details with credits and
// videos, seasons, and search, in the requested language where the catalogue has it.
package stubs.servers

import com.google.gson.JsonObject

class TmdbStub(cat: JsonObject) {
    private val t = cat.getAsJsonObject("tmdb")
    private val movies = t.getAsJsonObject("movie")
    private val tv = t.getAsJsonObject("tv")

    private fun JsonObject.lang(k: String, lang: String): String =
        getAsJsonObject(k)?.get(lang)?.asString ?: ""

    fun handle(r: Req): Reply {
        // Only the api_key query parameter is checked, so a request that authenticates with a
        // bearer token in the Authorization header, which real TMDB accepts, gets 401 here.
        if (r.query["api_key"].isNullOrBlank()) return Reply.json(mapOf("status_code" to 7), 401)
        val lang = r.query["language"] ?: "en-US"
        val parts = r.path.removePrefix("/3/").split('/')
        val missing = Reply.json(mapOf("status_code" to 34, "status_message" to "not found"), 404)
        return when {
            // The time window in the path is ignored, and no page or total_pages fields are sent.
            parts.size == 3 && parts[0] == "trending" -> Reply.json(mapOf("results" to
                t.getAsJsonObject("trending").arr(parts[1]).map { id ->
                    val o = (if (parts[1] == "movie") movies else tv).getAsJsonObject(id.asString)
                    mapOf("id" to id.asInt, if (parts[1] == "movie") "title" to o.str("title") else "name" to o.str("name"),
                        "poster_path" to "/p${id.asString}.jpg", "backdrop_path" to "/b${id.asString}.jpg",
                        "overview" to o.lang("overview", lang).ifEmpty { o.lang("overview", "en-US") }, "vote_average" to o.get("vote_average").asDouble)
                }))
            parts.size == 2 && parts[0] == "search" -> {
                val q = (r.query["query"] ?: "").lowercase()
                val year = r.query["year"] ?: r.query["first_air_date_year"]
                val (src, titleKey, dateKey) = if (parts[1] == "movie") Triple(movies, "title", "release_date") else Triple(tv, "name", "first_air_date")
                Reply.json(mapOf("results" to src.entrySet().filter { (_, o) ->
                    val obj = o.asJsonObject
                    obj.str(titleKey).lowercase().contains(q) && (year == null || obj.str(dateKey).startsWith(year))
                }.map { (id, o) -> mapOf("id" to id.toInt(), titleKey to o.asJsonObject.str(titleKey)) }))
            }
            // Credits and videos are always included, whereas real TMDB adds them only when
            // append_to_response asks for them.
            parts.size == 2 && parts[0] == "movie" -> {
                val o = movies.getAsJsonObject(parts[1]) ?: return missing
                Reply.json(details(parts[1], o, lang) + mapOf("title" to o.str("title"), "release_date" to o.str("release_date"),
                    "runtime" to o.get("runtime").asInt, "credits" to credits(o, true)))
            }
            parts.size == 2 && parts[0] == "tv" -> {
                val o = tv.getAsJsonObject(parts[1]) ?: return missing
                Reply.json(details(parts[1], o, lang) + mapOf("name" to o.str("name"), "first_air_date" to o.str("first_air_date"),
                    "number_of_seasons" to o.getAsJsonObject("seasons").size(), "credits" to credits(o, false),
                    "created_by" to o.arr("created_by").map { mapOf("name" to it.asString) }))
            }
            parts.size == 4 && parts[0] == "tv" && parts[2] == "season" -> {
                val eps = tv.getAsJsonObject(parts[1])?.getAsJsonObject("seasons")?.getAsJsonArray(parts[3]) ?: return missing
                Reply.json(mapOf("season_number" to parts[3].toInt(), "episodes" to eps.objs().mapIndexed { i, e ->
                    mapOf("episode_number" to i + 1, "name" to e.lang("name", lang), "overview" to e.lang("overview", lang),
                        "still_path" to "/still${parts[1]}_${parts[3]}_${i + 1}.jpg", "runtime" to e.get("runtime").asInt)
                }))
            }
            else -> missing
        }
    }

    /**
     * Genre ids are list positions, not TMDB's genre ids.
     */
    private fun details(id: String, o: JsonObject, lang: String) = mapOf(
        "id" to id.toInt(), "overview" to o.lang("overview", lang), "vote_average" to o.get("vote_average").asDouble,
        "genres" to o.arr("genres").mapIndexed { i, g -> mapOf("id" to i, "name" to g.asString) },
        "poster_path" to "/p$id.jpg", "backdrop_path" to "/b$id.jpg",
        "videos" to mapOf("results" to listOfNotNull(o.str("trailer").ifEmpty { null }?.let { mapOf("key" to it, "site" to "YouTube", "type" to "Trailer") })),
    )

    private fun credits(o: JsonObject, movie: Boolean) = mapOf(
        "cast" to o.arr("cast").objs().mapIndexed { i, c -> mapOf("name" to c.str("name"), "character" to c.str("character"), "profile_path" to "/cast$i.jpg") },
        "crew" to if (movie) listOf(mapOf("job" to "Director", "name" to o.str("director"))) else emptyList(),
    )
}
