package com.bravebex.livepro.data

// ===================== Preferenze tracce audio/sottotitoli =====================

data class MediaTrackPrefs(
    val audioLang: String = "",
    val textLang: String = "",        // lingua sottotitoli selezionata
    val subtitlesEnabled: Boolean = false,
)
