package com.bravebex.livepro.network

/**
 * One scoreboard feed: its URL, sport and league name.
 */
data class Endpoint(val url: String, val sport: SportType, val league: String)
