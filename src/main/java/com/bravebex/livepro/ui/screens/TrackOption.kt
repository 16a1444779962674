package com.bravebex.livepro.ui.screens

/** Una pista seleccionable del selector de pistas del reproductor. */
internal data class TrackOption(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val isSelected: Boolean,
    val language: String = ""
)
