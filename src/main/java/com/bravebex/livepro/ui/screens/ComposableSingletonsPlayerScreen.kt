/*
 * Holds two shared composable lambdas used by the player screen. The first fills its space with a
 * half-transparent black layer and is meant to be the content of an AnimatedVisibility. The second
 * draws a white back-arrow icon with a localized description for use inside a button. Neither one
 * reads state.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bravebex.livepro.R

object ComposableSingletonsPlayerScreen {
    /**
     * Used as AnimatedVisibility content. It receives the visibility scope but does not use it;
     * the enter and exit animations belong to the caller.
     */
    val controlsScrim: @Composable AnimatedVisibilityScope.() -> Unit = {
        // Black at alpha 0.5 over the full area dims whatever lies behind it by half while it is
        // visible.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)))
    }

    val backIcon: @Composable () -> Unit = {
        // The icon is 26 dp and white. The localized "back" string is its content description,
        // so accessibility services read the same word as the login back button.
        Icon(Icons.Default.ArrowBack, stringResource(R.string.common_back), Modifier.size(26.dp), Color.White)
    }
}
