package com.bravebex.livepro.ui.screens

/**
 * A selectable colour: its ARGB value and the string resource of its label.
 */
internal data class ColorOpt(val argb: Int, val labelRes: Int)
