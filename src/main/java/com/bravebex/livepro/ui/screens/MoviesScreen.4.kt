package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.brand
import com.bravebex.livepro.ui.theme.surfaceElevated
import com.bravebex.livepro.ui.theme.textPrimary

// Movie tile: poster, an optional rating badge and progress bar, and the title.
@Composable
private fun MovieCard(
    movie: VodStream,
    imageLoader: ImageLoader,
    progress: Float,
    focusRequester: FocusRequester? = null,
    onFocused: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(8.dp)
    Column(
        // onFocused fires when focus lands on this card.
        modifier = Modifier.tvClickable(
            shape = shape,
            onFocusChanged = { focused -> if (focused) onFocused?.invoke() },
            onLongClick = onLongClick,
            onClick = { onClick() },
            focusRequester = focusRequester
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 2:3 box sets the poster height from the card width. Tiles keep the same size
        // whether or not an image loads.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(surfaceElevated),
            contentAlignment = Alignment.Center
        ) {
            // With an empty cover no request is made, and the surfaceElevated background stays as
            // the placeholder.
            if (movie.cover.isNotEmpty()) {
                // Crop fills the 2:3 box and trims posters of any other ratio instead of
                // letterboxing them.
                AsyncImage(
                    model = movie.cover,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            // Rating badge
            val rating = movie.rating.toFloatOrNull()?.let { String.format("%.1f", it) } ?: movie.rating.takeIf { it.isNotEmpty() }
            // An empty rating gives null, so no badge is drawn. A numeric rating is shown with one
            // decimal, e.g. "7.25" becomes "7.3". String.format uses the default locale, so the
            // separator may be a comma. Any other non-empty text is shown unchanged.
            if (rating != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "★ $rating",
                        color = Color.Yellow,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Progress bar
            if (progress > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(Color.Black.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // fillMaxWidth takes a fraction of the track, so progress is read as 0..1:
                    // 0.25 fills a quarter. Zero or below hides the whole bar, track included.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .background(brand)
                    )
                }
            }
        }

        // Long titles wrap to two lines and end in an ellipsis, so text height stays bounded.
        Text(
            text = movie.name,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 5.dp),
            color = textPrimary,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            textAlign = TextAlign.Center
        )
    }
}
