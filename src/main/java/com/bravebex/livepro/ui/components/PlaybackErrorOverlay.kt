/*
 * Two full-screen player overlays share one layout: a dimmed Box that centres a column of
 * indicator, bold headline and smaller secondary line. PlaybackErrorOverlay resolves its icon and
 * two strings from the error kind before composing, and ReconnectingOverlay shows a spinner with a
 * fixed message. The caller's modifier is applied only to the outer Box, so it decides how much
 * area the dimming covers.
 */
package com.bravebex.livepro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Hd
import androidx.compose.material.icons.filled.SignalWifiBad
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravebex.livepro.R
import com.bravebex.livepro.ui.theme.brand
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textSecondary

@Composable
fun PlaybackErrorOverlay(
    error: PlaybackError,
    isLive: Boolean,
    modifier: Modifier = Modifier,
) {
    // Resolves icon, title and subtitle in one step. Live versus VOD changes the title for DEAD
    // and UNAVAILABLE but the subtitle for TOO_HIGH_RES. The when is an expression with no else,
    // so every PlaybackError case must be mapped here or the code fails to compile.
    val (icon, title, subtitle) = when (error) {
        PlaybackError.DEAD -> Triple(
            Icons.Default.CloudOff,
            stringResource(
                if (isLive) R.string.error_dead_title_live else R.string.error_dead_title_vod
            ),
            stringResource(R.string.error_dead_sub),
        )
        PlaybackError.UNAVAILABLE -> Triple(
            Icons.Default.SignalWifiBad,
            stringResource(
                if (isLive) R.string.error_unavailable_title_live else R.string.error_unavailable_title_vod
            ),
            stringResource(R.string.error_unavailable_sub),
        )
        PlaybackError.TOO_HIGH_RES -> Triple(
            Icons.Default.Hd,
            stringResource(R.string.error_4k_title),
            stringResource(
                if (isLive) R.string.error_4k_sub_live else R.string.error_4k_sub_vod
            ),
        )
    }

    // At alpha 0.94 almost nothing behind shows through, unlike the 0.72 of ReconnectingOverlay.
    Box(
        modifier = modifier.background(Color.Black.copy(alpha = 0.94f)),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the text block at 460dp so long strings wrap on wide screens. Padding is
        // applied after the cap, so it sits inside that width.
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription makes accessibility services skip the icon; the title text
            // carries the meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(54.dp),
                tint = textSecondary,
            )
            Text(
                text = title,
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = subtitle,
                color = textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Unlike PlaybackErrorOverlay, this has no error-specific content: the reconnecting message is
 * fixed and only the optional label varies.
 */
@Composable
fun ReconnectingOverlay(
    label: String? = null,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.background(Color.Black.copy(alpha = 0.72f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(40.dp),
                color = brand,
            )
            Text(
                text = stringResource(R.string.player_reconnecting),
                color = textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // Null, empty and whitespace-only labels all hide this line. A label of "  " shows
            // nothing, while "Channel 5" is drawn below the message.
            if (!label.isNullOrBlank()) {
                Text(
                    text = label,
                    color = textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
