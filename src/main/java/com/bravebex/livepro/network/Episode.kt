package com.bravebex.livepro.network

/** Эпизод сериала. */
data class Episode(
    val id: Int,
    val title: String,
    val episodeNum: Int,
    val season: Int,
    val containerExtension: String,
)
