/*
 * Provides Compose building blocks for a TV interface: three button styles that pass clicks, focus
 * scale and an optional FocusRequester to the shared tvClickable modifier, plus small display
 * pieces and a scrim brush. Colors, shapes and sizes come from the theme objects, so the pieces
 * stay consistent with each other. The outline and icon buttons keep a local focused flag that
 * tvClickable's focus callback writes. Writing that flag triggers recomposition, which swaps their
 * background and border colors. detailScrim only returns a Brush, so the caller decides where to
 * paint it.
 */
package com.bravebex.livepro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravebex.livepro.ui.theme.Dimens
import com.bravebex.livepro.ui.theme.Gradients
import com.bravebex.livepro.ui.theme.brandBlue
import com.bravebex.livepro.ui.theme.brandBlueBright
import com.bravebex.livepro.ui.theme.canvas
import com.bravebex.livepro.ui.theme.gold
import com.bravebex.livepro.ui.theme.liveRed
import com.bravebex.livepro.ui.theme.outline
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textSecondary

/**
 * Reusable TV components built from the palette and wired for remote focus.
 */

/** Full brand-gradient button with optional leading icon. */
@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    focusRequester: FocusRequester? = null,
) {
    // Fixed 48.dp height with content centred in both axes. The gradient is drawn in the pill
    // shape but nothing clips, so content is not cut to the pill.
    Row(
        modifier = modifier
            .height(48.dp)
            .tvClickable(
                shape = Dimens.shapePill,
                scale = Dimens.FocusScaleButton,
                focusRequester = focusRequester,
                onClick = onClick,
            )
            .background(Gradients.brand, Dimens.shapePill)
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon, neither the icon nor its 8.dp spacer is emitted, so the text sits alone in
        // the centre.
        icon?.let {
            Icon(it, null, Modifier.size(20.dp), tint = textPrimary)
            Spacer(Modifier.width(8.dp))
        }
        // Unlike the outline variant, there is no selected state, so the label is always
        // textPrimary.
        Text(text, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** Outlined secondary button. */
@Composable
fun TvOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    selected: Boolean = false,
    focusRequester: FocusRequester? = null,
) {
    // Held per call site through remember. It starts false and changes only when tvClickable
    // reports focus through onFocusChanged.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .height(48.dp)
            .tvClickable(
                shape = Dimens.shapePill,
                scale = Dimens.FocusScaleButton,
                focusRequester = focusRequester,
                onFocusChanged = { focused = it },
                onClick = onClick,
            )
            .clip(Dimens.shapePill)
            .background(
                when {
                    // Focus gives a faint brand tint. Unfocused, the fill is transparent, so only
                    // the border shows.
                    focused -> brandBlue.copy(alpha = 0.16f)
                    else -> Color.Transparent
                },
            )
            .border(1.5.dp, if (focused) brandBlue else outline, Dimens.shapePill)
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let {
            // selected and focused are independent: selected tints the icon and text, while focus
            // changes only the fill and border. A selected, focused button shows both.
            Icon(it, null, Modifier.size(20.dp), tint = if (selected) brandBlue else textPrimary)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text,
            color = if (selected) brandBlue else textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Compact circular icon button. */
@Composable
fun TvIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Int = 48,
    active: Boolean = false,
    focusRequester: FocusRequester? = null,
) {
    // Same focus-tracking pattern as TvOutlineButton. active plays the same role here that
    // selected plays there.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .size(size.dp)
            .tvClickable(
                shape = Dimens.shapePill,
                scale = Dimens.FocusScaleButton,
                focusRequester = focusRequester,
                onFocusChanged = { focused = it },
                onClick = onClick,
            )
            .clip(Dimens.shapePill)
            .background(
                when {
                    // Unfocused buttons keep an 8% white fill, so they stay visible on the canvas
                    // without a border.
                    focused -> brandBlue.copy(alpha = 0.2f)
                    else -> Color.White.copy(alpha = 0.08f)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the button size, so the default 48 gives a 24.dp icon and size = 40
        // gives 20.dp. contentDescription is passed through and may be null.
        Icon(
            icon,
            contentDescription,
            Modifier.size((size * 0.5f).dp),
            tint = if (active) brandBlue else textPrimary,
        )
    }
}

/** Section headline. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    // The modifier goes directly to Text, so callers control padding and placement.
    Text(title, modifier, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}

/** Small inline "LIVE" pill. */
@Composable
fun LiveBadge(modifier: Modifier = Modifier) {
    // The corners are clipped before the red fill so the fill takes the 4.dp rounding. The padding
    // sits inside the fill, around the fixed 9.sp label.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(liveRed)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { Text("● LIVE", color = textPrimary, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
}

/** Star + numeric rating. */
@Composable
fun RatingChip(rating: String, modifier: Modifier = Modifier) {
    // The star and number share the gold color and 12.sp size and differ only in weight. rating is
    // shown exactly as given, with no formatting.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text("★", color = gold, fontSize = 12.sp)
        Spacer(Modifier.width(3.dp))
        Text(rating, color = gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Plain secondary meta line. */
@Composable
fun MetaText(text: String) {
    // Takes no modifier, so its layout is set only by its parent.
    Text(text, color = textSecondary, fontSize = 12.sp)
}

/** Pill used for genre/category tags. */
@Composable
fun GenrePill(text: String, modifier: Modifier = Modifier) {
    // The fill and border both use brandBlue at different alphas (0.16 and 0.45). The text uses
    // the brighter brandBlueBright so it stands out from the tinted pill.
    Box(
        modifier
            .clip(Dimens.shapePill)
            .background(brandBlue.copy(alpha = 0.16f))
            .border(1.dp, brandBlue.copy(alpha = 0.45f), Dimens.shapePill)
            .padding(horizontal = 12.dp, vertical = 5.dp),
    ) { Text(text, color = brandBlueBright, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Vertical gradient scrim that fades from a translucent canvas color at the top
 * to the solid canvas color at the bottom.
 */
@Composable
fun detailScrim(): Brush = Brush.verticalGradient(
    0f to canvas.copy(alpha = 0.3f),
    0.3f to canvas.copy(alpha = 0.66f),
    0.62f to canvas.copy(alpha = 0.9f),
    1f to canvas,
)
