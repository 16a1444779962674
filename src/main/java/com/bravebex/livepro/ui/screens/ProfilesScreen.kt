package com.bravebex.livepro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravebex.livepro.R
import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.ui.components.TvButton
import com.bravebex.livepro.ui.components.TvOutlineButton
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.BrandBlue
import com.bravebex.livepro.ui.theme.BrandIndigo
import com.bravebex.livepro.ui.theme.BrandViolet
import com.bravebex.livepro.ui.theme.Canvas
import com.bravebex.livepro.ui.theme.Dimens
import com.bravebex.livepro.ui.theme.Gradients
import com.bravebex.livepro.ui.theme.LiveRed
import com.bravebex.livepro.ui.theme.LocalIsTv
import com.bravebex.livepro.ui.theme.Surface
import com.bravebex.livepro.ui.theme.TextPrimary
import com.bravebex.livepro.ui.theme.TextSecondary

import kotlinx.coroutines.launch
import kotlinx.coroutines.delay

/** "Who's watching" profile picker. Each tile shows the profile's initial on a gradient; long-pressing a
 *  tile asks to remove it. "+" adds another playlist, and the button below the row reloads the data
 *  (see [onReload] — an inline spinner replaces the button while it runs).
 */
@Composable
fun ProfilesScreen(
    profiles: List<Profile>,
    deviceCode: String,
    onSelect: (Profile) -> Unit,
    onAddPlaylist: () -> Unit,
    onReload: () -> Unit,
    onRemove: (Profile) -> Unit,
    connect: suspend (Profile) -> ConnectResult,
) {
    val isTv = LocalIsTv.current

    // Shared by the first profile tile and the Add tile. Which one holds it depends on whether
    // profiles is empty.
    val firstTileFocus = remember { FocusRequester() }
    // Long-press → confirm-to-remove. Holding a tile opens a confirm dialog rather than deleting in one
    // gesture, so a stray press can't lose a playlist.
    var pendingRemoval by remember { mutableStateOf<Profile?>(null) }
    // True while a reload is running; shows the inline spinner instead of the reload button.
    var reloading by remember { mutableStateOf(false) }
    // Profile whose login is currently being verified (null = no check in flight). The screen is only left
    // for a section once the login actually succeeds.
    var connecting by remember { mutableStateOf<Profile?>(null) }
    // A non-null value shows ConnectErrorDialog. It stays set until the user dismisses it.
    var connectError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun attemptConnect(p: Profile) {
        // This guard, not the scrim, is what stops a second login from starting. Taps on any tile
        // while one check is in flight are dropped, not queued.
        if (connecting != null) return // one at a time; ignore re-taps while verifying
        connecting = p
        scope.launch {
            // Both outcomes reset connecting before calling back out. A later attempt can then
            // start, and onSelect runs with the scrim already cleared. On success the profile
            // handed to onSelect is the one connect returned, not the tapped one.
            when (val r = connect(p)) {
                is ConnectResult.Ok -> { connecting = null; onSelect(r.profile) }
                is ConnectResult.Failed -> { connecting = null; connectError = r.message }
            }
        }
    }

    // Focus the first tile (or the Add tile when there are no profiles).
    LaunchedEffect(profiles.isEmpty()) { runCatching { firstTileFocus.requestFocus() } }
    // Mobile is a denser phone surface; TV keeps larger tiles.
    val tile: Dp = if (isTv) 132.dp else 88.dp
    val headerSz = if (isTv) 30.sp else 20.sp
    val wordmarkSz = if (isTv) 22.sp else 15.sp
    // TV keeps overscan-safe vertical padding. The phone uses a flat 12dp.
    val vPad = if (isTv) Dimens.overscanV else 12.dp
    val gapHeader = if (isTv) 28.dp else 12.dp
    val gapReload = if (isTv) 32.dp else 16.dp

    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(BrandIndigo.copy(alpha = 0.5f), Canvas, Canvas))),
        contentAlignment = Alignment.Center,
    ) {
        // Horizontal overscan padding applies on both form factors.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Dimens.overscanH, vertical = vPad),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("BRAVEBEX LIVE", fontSize = wordmarkSz, style = TextStyle(brush = Gradients.brand, fontWeight = FontWeight.ExtraBold))
            Text(stringResource(R.string.profiles_who_watching), color = TextPrimary, fontSize = headerSz, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(gapHeader))
            // The profile row can be long; it scrolls horizontally so every tile and Add stay reachable.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(if (isTv) 28.dp else 18.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // Only index 0 gets the shared requester. The Add tile takes it only when the list
                // is empty. At most one node is ever attached to firstTileFocus.
                profiles.forEachIndexed { i, p ->
                    ProfileTile(
                        profile = p,
                        tile = tile,
                        focusRequester = if (i == 0) firstTileFocus else null,
                        onSelect = { attemptConnect(p) },
                        onLongPress = { pendingRemoval = p },
                    )
                }
                // "+" entry point to add another playlist; it takes first focus when there are no profiles.
                AddTile(tile = tile, focusRequester = if (profiles.isEmpty()) firstTileFocus else null, onClick = onAddPlaylist)
            }

            Spacer(Modifier.height(gapReload))
            // Reload-Data flow. While it runs, an inline spinner is shown in place of the button.
            if (reloading) {
                Row(
                    Modifier.height(48.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = BrandBlue, strokeWidth = 2.dp)
                    Text(stringResource(R.string.profiles_reloading), color = TextSecondary, fontSize = 14.sp)
                }
            } else {
                // The button is rebuilt each time reloading flips back to false, so a new reload
                // can start only after the timer ends.
                TvOutlineButton(
                    stringResource(R.string.profiles_reload),
                    onClick = {
                        // Show the reloading state before the external onReload call runs.
                        reloading = true
                        onReload()
                        // Clear the reloading state again after a delay.
                        scope.launch {
                            // The only thing that clears the spinner is this fixed 90-second timer
                            // (90_000 ms). Nothing ties it to onReload finishing, because onReload
                            // returns Unit. The timer runs in the screen's remembered scope, so
                            // leaving the screen cancels it.
                            delay(90_000)
                            reloading = false
                        }
                    },
                    icon = Icons.Default.Refresh,
                )
            }
            Text(
                stringResource(R.string.profiles_hold_to_remove),
                color = TextSecondary.copy(alpha = 0.6f),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // Device code in the bottom-right corner.
        if (deviceCode.isNotBlank()) {
            // Only a non-blank code is shown. An empty or whitespace-only code hides the label
            // entirely.
            Text(
                stringResource(R.string.welcome_device_id, deviceCode),
                modifier = Modifier.align(Alignment.BottomEnd)
                    .padding(end = Dimens.overscanH, bottom = Dimens.overscanV),
                color = TextSecondary.copy(alpha = 0.7f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }

    // Overlays are composed after the main Box so they draw on top of it. The removal dialog comes
    // first, then the connecting scrim, then the error dialog, which ends up topmost.
    // pendingRemoval is cleared before onRemove so the dialog closes even if the list does not
    // change.
    pendingRemoval?.let { p ->
        RemoveConfirmDialog(
            profile = p,
            onCancel = { pendingRemoval = null },
            onConfirm = { pendingRemoval = null; onRemove(p) },
        )
    }

    // Full-screen scrim while the login is in flight — blocks re-taps and shows that the credentials are
    // being verified.
    connecting?.let { p ->
        val name = p.label?.takeIf { it.isNotBlank() } ?: p.username
        // In the ARGB literal the top byte is alpha: 0xCC is about 80% opaque. The confirm and
        // error dialogs use 0xE6, about 90%.
        Box(Modifier.fillMaxSize().background(Color(0xCC05070E)), contentAlignment = Alignment.Center) {
            Column(Modifier, verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(modifier = Modifier.size(40.dp), color = BrandBlue, strokeWidth = 3.dp)
                Text(stringResource(R.string.profiles_connecting, name), color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // Failed-login feedback. The section is not entered in this state.
    connectError?.let { msg ->
        ConnectErrorDialog(message = msg, onDismiss = { connectError = null })
    }
}

/** One profile tile: a rounded square with the profile's initial on a gradient, the display name beneath,
 *  and a small service badge. A long-press fires [onLongPress] to prompt removal. */
@Composable
private fun ProfileTile(
    profile: Profile,
    tile: Dp,
    focusRequester: FocusRequester?,
    onSelect: () -> Unit,
    onLongPress: () -> Unit,
) {
    // Any casing of "premium" gets the violet badge. Every other service key, including an empty
    // one, gets blue.
    val isPremium = profile.serviceKey.equals("premium", ignoreCase = true)
    val badgeColor = if (isPremium) BrandViolet else BrandBlue
    // A null or blank label falls back to the username. The scrim uses the same rule, so both show
    // the same name.
    val name = profile.label?.takeIf { it.isNotBlank() } ?: profile.username
    // Built from the trimmed display name, falling back to "?" when nothing is left. For example,
    // "  anna tv" gives "A".
    val initial = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    // Capping the column at the tile width keeps the name from widening the tile. Long names
    // ellipsize on one line instead.
    Column(
        Modifier.widthIn(max = tile),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .size(tile)
                .tvClickable(
                    shape = RoundedCornerShape(Dimens.radiusXl),
                    scale = Dimens.FocusScaleTile,
                    focusRequester = focusRequester,
                    onClick = onSelect,
                    onLongClick = onLongPress,
                )
                .background(Gradients.brandSweep, RoundedCornerShape(Dimens.radiusXl)),
            contentAlignment = Alignment.Center,
        ) {
            // The initial scales with the tile: the dp value times 0.42 is used as sp. A 132dp TV
            // tile gives 55.44sp and an 88dp phone tile gives 36.96sp.
            Text(initial, color = TextPrimary, fontSize = (tile.value * 0.42f).sp, fontWeight = FontWeight.Bold)
        }
        Text(
            name,
            color = TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Service badge: the first word of the service label.
        Box(
            Modifier
                .clip(Dimens.shapePill)
                .background(badgeColor.copy(alpha = 0.18f))
                .padding(horizontal = 10.dp, vertical = 3.dp),
        ) {
            // Shows the label up to the first space, or the whole label if it has none. "Premium
            // Plus" shows "Premium", and an empty label shows an empty badge.
            Text(profile.serviceLabel.substringBefore(' '), color = badgeColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/** "Add a playlist" tile in the same row, so adding another account reads as part of the profile picker
 *  rather than a separate control. */
@Composable
private fun AddTile(tile: Dp, focusRequester: FocusRequester?, onClick: () -> Unit) {
    // Same width cap and spacing as ProfileTile, so the Add tile lines up with the profile tiles
    // in the row.
    Column(
        Modifier.widthIn(max = tile),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .size(tile)
                .tvClickable(
                    shape = RoundedCornerShape(Dimens.radiusXl),
                    scale = Dimens.FocusScaleTile,
                    focusRequester = focusRequester,
                    onClick = onClick,
                )
                .background(Surface, RoundedCornerShape(Dimens.radiusXl)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is 36% of the tile: 47.52dp on TV, 31.68dp on phone.
            Icon(Icons.Default.Add, contentDescription = stringResource(R.string.profiles_add_playlist), tint = TextSecondary, modifier = Modifier.size(tile * 0.36f))
        }
        Text(stringResource(R.string.profiles_add_playlist), color = TextSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/** Confirm-to-remove dialog. Plain centered card with Cancel / Remove; the body names the profile's
 *  username. Cancel is focused so a D-pad OK on TV doesn't delete. */
@Composable
private fun RemoveConfirmDialog(profile: Profile, onCancel: () -> Unit, onConfirm: () -> Unit) {
    val cancelFocus = remember { FocusRequester() }
    // Cancel takes focus when the dialog opens. runCatching keeps a requestFocus on a
    // not-yet-attached requester from throwing.
    LaunchedEffect(Unit) { runCatching { cancelFocus.requestFocus() } }
    // Back behaves like Cancel. It never removes the profile.
    BackHandler(onBack = onCancel)
    Box(Modifier.fillMaxSize().background(Color(0xE605070E)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 480.dp).clip(Dimens.shapeLg).background(Surface).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.profiles_remove_title), color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.profiles_remove_body, profile.username),
                color = TextSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel sits first and holds initial focus. Remove is only reached by moving
                // focus to it.
                TvOutlineButton(stringResource(R.string.common_cancel), onClick = onCancel, focusRequester = cancelFocus)
                RemoveButton(onClick = onConfirm)
            }
        }
    }
}

/** Feedback after a failed profile connect, with a single OK action. */
@Composable
private fun ConnectErrorDialog(message: String, onDismiss: () -> Unit) {
    val okFocus = remember { FocusRequester() }
    // OK takes focus so a single confirm press closes the dialog.
    LaunchedEffect(Unit) { runCatching { okFocus.requestFocus() } }
    // Back dismisses the error just like OK does.
    BackHandler(onBack = onDismiss)
    Box(Modifier.fillMaxSize().background(Color(0xE605070E)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 480.dp).clip(Dimens.shapeLg).background(Surface).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.profiles_connect_failed_title), color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(message, color = TextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            TvButton(stringResource(R.string.common_ok), onClick = onDismiss, focusRequester = okFocus)
        }
    }
}

/** Destructive-action button: a tvClickable pill in LiveRed for "Remove". */
@Composable
private fun RemoveButton(onClick: () -> Unit) {
    // tvClickable comes before background, so focus and press handling wrap the red pill.
    Row(
        Modifier
            .height(48.dp)
            .tvClickable(shape = Dimens.shapePill, scale = Dimens.FocusScaleButton, ringColor = LiveRed, onClick = onClick)
            .background(LiveRed, Dimens.shapePill)
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.common_remove), color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
