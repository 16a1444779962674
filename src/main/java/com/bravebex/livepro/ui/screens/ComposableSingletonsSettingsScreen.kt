/*
 * Holds one reusable spinner lambda for the settings screen, created once with the object so every
 * use shares the same instance.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp
import com.bravebex.livepro.ui.theme.brandBlue

object ComposableSingletonsSettingsScreen {
  /**
   * A 20dp brand-blue spinner with a 2.5dp stroke.
   */
  val progressSpinner: @Composable () -> Unit = { CircularProgressIndicator(modifier = Modifier.size(20.dp), color = brandBlue, strokeWidth = 2.5.dp) }
}
