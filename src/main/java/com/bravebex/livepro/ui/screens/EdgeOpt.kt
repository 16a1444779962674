package com.bravebex.livepro.ui.screens

/** Opción de un borde: tipo y recurso de etiqueta. */
internal data class EdgeOpt(val type: Int, val labelRes: Int)
