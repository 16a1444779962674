/*
 * Immutable record of one movie's details, with a list of TmdbCastMember entries.
 */
package com.bravebex.livepro.network

data class TmdbMovieDetail(
    val id: Int,
    val title: String,
    val overview: String,
    val voteAverage: Double,
    val releaseYear: String,
    val runtime: Int,
    val genres: List<String>,
    val backdropPath: String,
    val posterPath: String,
    val cast: List<TmdbCastMember>,
    val director: String = "",
    val trailerKey: String = ""
)
