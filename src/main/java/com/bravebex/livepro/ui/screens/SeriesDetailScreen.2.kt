package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import com.bravebex.livepro.R
import com.bravebex.livepro.network.Episode
import com.bravebex.livepro.network.TmdbEpisodeDetail
import com.bravebex.livepro.network.tmdbStillUrl
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.brandBlue
import com.bravebex.livepro.ui.theme.brandBlueBright
import com.bravebex.livepro.ui.theme.surfaceElevated
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textTertiary
import com.bravebex.livepro.ui.theme.Dimens

/**
 * Part of the series detail screen: draws one episode as a focusable card
 * with its still or play icon, season and episode tag, runtime, progress bar,
 * title and overview.
 */
@Composable
fun EpisodeCard(
    ep: Episode,
    tmdbEp: TmdbEpisodeDetail?,
    imageLoader: ImageLoader,
    progress: Float,    // 0..1
    onPlay: () -> Unit,
) {
    // Empty strings count as missing. The title comes from the TMDB name first, then the episode's
    // own title, then a localized label built from the episode number.
    val displayTitle = tmdbEp?.name?.takeIf { it.isNotEmpty() }
        ?: ep.title.takeIf { it.isNotEmpty() }
        ?: stringResource(R.string.detail_episode, ep.episodeNum)
    val overview = tmdbEp?.overview ?: ""
    val runtime = tmdbEp?.runtime ?: 0
    val runtimeStr = if (runtime > 0) {
        // The runtime is in minutes. For example, 95 gives "1h 35m" and 45 gives "45m". Zero,
        // negative or absent values give an empty string, which hides the runtime badge.
        val h = runtime / 60; val m = runtime % 60
        if (h > 0) "${h}h ${m}m" else "${m}m"
    } else ""
    // An empty still path is treated like a missing one, so the card shows the play icon instead
    // of loading an image.
    val stillUrl = tmdbEp?.stillPath?.takeIf { it.isNotEmpty() }?.let {
        tmdbStillUrl(it)
    }
    val shapeMd = Dimens.shapeMd

    // tvClickable comes before padding, so the focus target and scale effect include the 4dp
    // margin.
    Column(
        modifier = Modifier
            .width(Dimens.landscapeW)
            .tvClickable(shape = shapeMd, scale = 1.05f) { onPlay() }
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The fixed 16:9 ratio keeps every card the same height, whether it shows a still or the
        // icon.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(Dimens.shapeMd)
                .background(surfaceElevated),
            contentAlignment = Alignment.Center,
        ) {
            if (stillUrl != null) {
                AsyncImage(
                    model = stillUrl,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Default.PlayArrow, null, Modifier.size(36.dp), tint = Color.White.copy(alpha = 0.3f))
            }
            Box(
                Modifier.align(Alignment.BottomStart).padding(6.dp)
                    .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text("S${ep.season}·E${ep.episodeNum}", color = brandBlueBright,
                    fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            if (runtimeStr.isNotEmpty()) {
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(runtimeStr, color = textPrimary.copy(alpha = 0.85f), fontSize = 10.sp)
                }
            }
            // The bar is drawn only when some progress exists, so zero or negative values show
            // nothing.
            if (progress > 0f) {
                Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp)
                    .background(Color.Black.copy(alpha = 0.5f))) {
                    // The progress value is a fraction of the bar's width, so 0.4 fills 40% of the
                    // card width.
                    Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(brandBlue))
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Text(displayTitle, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The overview's spacer sits inside this check, so cards without an overview end directly
        // after the title.
        if (overview.isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            Text(overview, color = textTertiary, fontSize = 11.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 15.sp)
        }
    }
}
