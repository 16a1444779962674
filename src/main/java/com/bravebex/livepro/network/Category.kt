package com.bravebex.livepro.network

/** A portal category of live channels, movies or series. */
data class Category(val id: String, val name: String)
