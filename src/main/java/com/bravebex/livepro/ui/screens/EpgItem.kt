package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.EpgProgram

/** Fila de la guía: programa y etiqueta del día. */
internal data class EpgItem(val program: EpgProgram?, val dayLabel: String?)
