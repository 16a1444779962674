package com.bravebex.livepro.ui.components

/** Types d'erreur de playback distingués pour personnaliser le message user-facing. */
enum class PlaybackError {
    /** Source morte / illisible. */
    DEAD,
    /** Source temporairement indisponible. */
    UNAVAILABLE,
    /** Source trop haute résolution pour ce device. */
    TOO_HIGH_RES
}
