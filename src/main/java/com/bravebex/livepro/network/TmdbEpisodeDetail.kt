/*
 * Immutable value holder for one episode; every field is required and non-null.
 */
package com.bravebex.livepro.network

data class TmdbEpisodeDetail(
    val episodeNumber: Int,
    val name: String,
    val overview: String,
    val stillPath: String,
    val runtime: Int
)
