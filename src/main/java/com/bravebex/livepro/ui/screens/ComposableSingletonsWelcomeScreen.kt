package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.Composable

object ComposableSingletonsWelcomeScreen {
  /**
   * onAddPlaylist is a no-op, so the action triggers nothing here.
   */
  val preview: @Composable () -> Unit = { WelcomeScreen(onAddPlaylist = {}) }
}
