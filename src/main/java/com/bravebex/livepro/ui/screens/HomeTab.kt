package com.bravebex.livepro.ui.screens

/** Pestaña activa de Inicio. */
internal enum class HomeTab {
    HOME,
    LIVE,
    MOVIES,
    SERIES,
}
