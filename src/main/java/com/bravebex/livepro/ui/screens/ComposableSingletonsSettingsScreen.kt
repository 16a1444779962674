package com.bravebex.livepro.ui.screens

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

object ComposableSingletonsSettingsScreen {
  /**
   * A 20dp spinner with a 2.5dp stroke in brandBlue, shared as one instance.
   */
  val lambda_1: @Composable () -> Unit = { CircularProgressIndicator(modifier = Modifier.size(20.dp), color = com.bravebex.livepro.ui.theme.brandBlue, strokeWidth = 2.5.dp) }
}
