/*
 * Pairs a string key with the vector icon shown for it.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, equality and hashing compare both key and icon.
 */
data class BouquetIconDef(val key: String, val icon: ImageVector)
