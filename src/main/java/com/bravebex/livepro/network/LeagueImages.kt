package com.bravebex.livepro.network

/** Per-league artwork (banner + fanart). */
internal data class LeagueImages(val banner: String, val fanart: String)
