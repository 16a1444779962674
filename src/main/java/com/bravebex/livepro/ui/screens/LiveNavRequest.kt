/*
 * Bundles a live stream's id, category, name and icon URL into one value.
 */
package com.bravebex.livepro.ui.screens

data class LiveNavRequest(
    val streamId: Int,
    val categoryId: String,
    val name: String,
    val iconUrl: String
)
