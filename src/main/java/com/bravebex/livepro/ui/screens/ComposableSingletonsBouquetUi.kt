/*
 * Holds one composable lambda that shows the localized "none" string as small, semibold text in
 * the secondary text color. The lambda is created once and shared by every composition that uses
 * it, so the same content is not rebuilt as a new function each time.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bravebex.livepro.R
import com.bravebex.livepro.ui.theme.textSecondary

object ComposableSingletonsBouquetUi {
    // Only the color, an 11 sp font size and the SemiBold weight are set; every other Text
    // argument keeps its default.
    val noneLabel: @Composable () -> Unit = { Text(stringResource(R.string.common_none), color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
}
