package com.bravebex.livepro.network

import java.text.Normalizer
import java.util.Locale

// Normalises names for the search index.
object SearchText {
    private val diacritics = Regex("\\p{Mn}+")
    private val nonWord = Regex("[^\\p{L}\\p{Nd}]+")
    private val spaces = Regex("\\s+")

    // Fold case and strip diacritics so "fus"/"Fús" and stray punctuation match the same way no
    // matter how the user types or how the catalogue names things.
    fun normalize(raw: String): String {
        // NFKD splits accented letters into a base letter plus marks, which are then removed:
        // "Fús" becomes "Fus".
        val folded = Normalizer.normalize(raw, Normalizer.Form.NFKD)
            .replace(diacritics, "")
            .lowercase(Locale.ROOT)
        // For example, "Fús: Live!" becomes "fus live".
        return folded.replace(nonWord, " ").replace(spaces, " ").trim()
    }
}
