package com.bravebex.livepro.ui.screens

/** Pestaña desplegada del panel lateral. */
internal enum class DrawerMenu { SUBTITLES, AUDIO, SPEED, EPISODES }
