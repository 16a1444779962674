/*
 * Holds one search-index row; norm is SearchText.normalize applied to name.
 */
package com.bravebex.livepro.network

data class SearchEntry(
    val id: Int,
    val name: String,
    val norm: String,
    val type: SearchType,
    val categoryId: String,
    val ext: String = "",
    val imageUrl: String = ""
)
