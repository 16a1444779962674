package com.bravebex.livepro.network

/**
 * Private at top level, so only code in this file can use it.
 */
private data class Endpoint(val url: String, val sport: SportType, val league: String)
