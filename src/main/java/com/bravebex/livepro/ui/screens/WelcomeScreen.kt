/*
 * Shows a full-screen landing view: a branded title, a tagline and subtitle, a primary button that
 * hands control to onAddPlaylist, and a secondary button that runs the suspending onCheckPlaylist
 * in a coroutine. Two remembered flags, checking and notFound, decide what appears under the
 * primary button. While a check runs, a spinner row replaces the secondary button. After a check
 * that returns zero, a no-playlist message appears. Focus is requested once on the primary button
 * when the screen first composes, and a non-blank device code is pinned to the bottom edge.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravebex.livepro.R
import com.bravebex.livepro.ui.components.TvButton
import com.bravebex.livepro.ui.components.TvOutlineButton
import com.bravebex.livepro.ui.theme.BrandBlue
import com.bravebex.livepro.ui.theme.BrandIndigo
import com.bravebex.livepro.ui.theme.Canvas
import com.bravebex.livepro.ui.theme.Gradients
import com.bravebex.livepro.ui.theme.TextSecondary
import com.bravebex.livepro.ui.theme.BravebexTheme
import kotlinx.coroutines.launch
import androidx.compose.ui.text.style.TextAlign

/**
 * First-launch landing screen. Offers adding a playlist or checking for one
 * that is already available.
 */
@Composable
fun WelcomeScreen(
    onAddPlaylist: () -> Unit,
    onCheckPlaylist: suspend () -> Int = { 0 },
    deviceCode: String = "",
) {
    // This requester is attached to the primary button below; remember keeps the same instance
    // across recompositions so the focus request targets that button.
    val startFocus = remember { FocusRequester() }
    // Keyed on Unit, so it runs only when the screen enters composition. runCatching discards any
    // exception from requestFocus instead of letting it crash the screen.
    LaunchedEffect(Unit) { runCatching { startFocus.requestFocus() } }
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // ends any check still in flight.
    val scope = rememberCoroutineScope()
    // True while a check is in flight; the outline button is not composed then, so it cannot be
    // pressed twice during one check.
    var checking by remember { mutableStateOf(false) }
    // Set only by a check that returned zero, and cleared at the start of the next press.
    var notFound by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(BrandIndigo.copy(alpha = 0.55f), Canvas, Canvas),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // isNotBlank hides the label for the default empty code and for whitespace-only codes.
        if (deviceCode.isNotBlank()) {
            // Aligned against the outer Box rather than the Column, so it stays at the bottom
            // whatever the Column's height.
            Text(
                text = stringResource(R.string.welcome_device_id, deviceCode),
                color = TextSecondary.copy(alpha = 0.7f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 28.dp),
            )
        }
        // widthIn caps the content at 720dp on wide screens, and the parent Box centers it.
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .padding(40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "BRAVEBEX LIVE",
                fontSize = 52.sp,
                style = TextStyle(brush = Gradients.brand, fontWeight = FontWeight.ExtraBold),
            )
            Text(
                text = stringResource(R.string.welcome_tagline),
                color = TextSecondary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = stringResource(R.string.welcome_subtitle),
                color = TextSecondary.copy(alpha = 0.75f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            // This padding adds to the Column's 16dp spacing, so the primary button sits 32dp
            // below the subtitle.
            Box(modifier = Modifier.padding(top = 16.dp)) {
                TvButton(
                    text = stringResource(R.string.welcome_get_started),
                    onClick = onAddPlaylist,
                    icon = Icons.Default.PlayArrow,
                    focusRequester = startFocus,
                )
            }
            // "Load playlist" — shows the check result in place since the
            // button itself doesn't navigate.
            if (checking) {
                // Shown in place of the outline button for the whole check, so the layout slot
                // stays filled while it waits.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = BrandBlue,
                    )
                    Text(stringResource(R.string.common_checking), color = TextSecondary, fontSize = 14.sp)
                }
            } else {
                // Each press clears notFound before launching. For example, a result of 0 shows
                // the message, while a result of 3 leaves both flags false, so nothing extra
                // appears here.
                TvOutlineButton(
                    text = stringResource(R.string.welcome_load_playlist),
                    onClick = {
                        notFound = false
                        checking = true
                        scope.launch {
                            // This call suspends inside the launched coroutine, so the UI keeps
                            // composing and shows the spinner until it returns.
                            val claimed = onCheckPlaylist()
                            checking = false
                            // Only the empty result is handled here.
                            if (claimed == 0) notFound = true
                        }
                    },
                    icon = Icons.Default.CloudDownload,
                )
            }
            // The message persists across recompositions until the next press resets the flag.
            if (notFound) {
                Text(
                    text = stringResource(R.string.welcome_no_playlist),
                    color = TextSecondary.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * The preview relies on the defaults: onCheckPlaylist returns 0, and deviceCode is empty, so the
 * device label is hidden.
 */
@Preview
@Composable
fun WelcomeScreenPreview() {
    // The screen is wrapped in the app theme so the preview renders with that theme applied.
    BravebexTheme { WelcomeScreen(onAddPlaylist = {}) }
}
