package com.bravebex.livepro.ui.screens

/** Elemento reproducible (URL + título + carátula) del player. */
data class PlayerQueueItem(val url: String, val title: String, val iconUrl: String)
