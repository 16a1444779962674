package com.bravebex.livepro.network

// Which catalogue a search entry belongs to.
enum class SearchType { LIVE, MOVIE, SERIES }
