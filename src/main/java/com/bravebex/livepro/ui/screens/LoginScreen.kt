/*
 * Renders the account login card: a title block on the left, and on the right a host selector,
 * three text fields, a status line and a submit or progress control. Typed text and the chosen
 * host stay in remembered local state and reach LoginViewModel.login only when the button is
 * pressed. After that the screen follows the view model's state flow: it blocks back navigation
 * while loading, shows the error or the detected service, and forwards the profile after a
 * success. Host choice runs from HostSelectorField to HostMenuDialog, whose HostMenuRow entries
 * write the pick back, with null meaning auto-detect. The host list starts from
 * HostRegistry.namedHosts() and is read again after a background prefetch.
 */
package com.bravebex.livepro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bravebex.livepro.R
import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.components.TvButton
import com.bravebex.livepro.ui.components.TvTextField
import com.bravebex.livepro.ui.theme.Brand
import com.bravebex.livepro.ui.theme.BrandBlue
import com.bravebex.livepro.ui.theme.Canvas
import com.bravebex.livepro.ui.theme.Accent
import com.bravebex.livepro.ui.theme.Success
import com.bravebex.livepro.ui.theme.TextPrimary
import com.bravebex.livepro.ui.theme.TextSecondary
import com.bravebex.livepro.ui.theme.TextTertiary
import com.bravebex.livepro.ui.theme.BravebexTheme
import kotlinx.coroutines.delay
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bravebex.livepro.network.HostRegistry
import com.bravebex.livepro.network.NamedHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Account login: host picker, credentials and an optional playlist name.
 *
 * Calls [onLoggedIn] shortly after [LoginViewModel.state] reaches Success so
 * the user sees the detected service before navigation.
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onLoggedIn: (Profile) -> Unit,
    viewModel: LoginViewModel = viewModel(),
) {
    // The form values use remember rather than rememberSaveable. They survive recomposition but
    // start empty again if the activity is recreated.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Collection follows the lifecycle, so state updates are only observed while the screen is at
    // least started.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Null selection means auto-detect.
    val ctx = LocalContext.current
    // This value is passed to login unchanged, so leaving it null sends no explicit host.
    var selectedHost by remember { mutableStateOf<NamedHost?>(null) }
    // The list is read synchronously on first composition, so the menu already has entries before
    // the prefetch below finishes.
    var hosts by remember {
        mutableStateOf(HostRegistry.namedHosts())
    }
    // Drives whether HostMenuDialog is in the composition at all.
    var hostMenuOpen by remember { mutableStateOf(false) }

    // Refresh the host list in the background once the screen opens.
    LaunchedEffect(Unit) {
        // The prefetch runs off the main thread. runCatching drops any exception it throws, so a
        // failed prefetch only means the first list stays in use.
        withContext(Dispatchers.IO) {
            runCatching { HostRegistry.prefetch(ctx) }
        }
        // The list is read again whether or not the prefetch succeeded. This runs back on the
        // effect's own dispatcher, so the state write happens outside the IO block.
        hosts = HostRegistry.namedHosts()
    }

    // While loading, this handler is disabled and does not call onBack. The on-screen back button
    // below is disabled under the same condition.
    BackHandler(enabled = state !is LoginViewModel.State.Loading) { onBack() }

    // Keyed on state, so each new state value cancels and restarts this effect. If state leaves
    // Success before the delay ends, onLoggedIn is never called. For example, Success at 0 ms
    // leads to navigation at 1200 ms only if nothing changes in between.
    LaunchedEffect(state) {
        // state is a delegated property, which Kotlin cannot smart-cast. The local copy lets the
        // is-check below expose s.profile.
        val s = state
        if (s is LoginViewModel.State.Success) {
            // Brief pause so the success state is visible before navigation.
            delay(1_200)
            onLoggedIn(s.profile)
        }
    }

    // The dialog leaves the composition when closed, so its remembered focus requester and scroll
    // position are recreated on each open.
    if (hostMenuOpen) {
        HostMenuDialog(
            hosts = hosts,
            selected = selectedHost,
            onPick = { picked ->
                selectedHost = picked
                hostMenuOpen = false
            },
            onDismiss = { hostMenuOpen = false },
        )
    }

    // The vertical scroll keeps the card reachable when the window is shorter than the card. When
    // the card fits, it is centred.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Canvas)
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn comes before fillMaxWidth, so the card takes the full width up to 860dp and no
        // more. The padding then sits inside that width.
        Surface(
            modifier = Modifier
                .widthIn(max = 860.dp)
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 16.dp),
            shape = RoundedCornerShape(24.dp),
            color = com.bravebex.livepro.ui.theme.Surface,
        ) {
            // Both columns get weight 1f, so each takes half of the width left after the 48dp gap.
            Row(
                modifier = Modifier.padding(horizontal = 48.dp, vertical = 28.dp),
                horizontalArrangement = Arrangement.spacedBy(48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The left column holds static strings only and does not react to state.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        stringResource(R.string.app_name),
                        color = Brand,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        stringResource(R.string.login_subtitle),
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        stringResource(R.string.login_hint),
                        color = TextSecondary,
                        fontSize = 13.sp,
                    )
                }

                // Every control in this column reads state, so the whole column recomposes on each
                // state change.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Tapping the host row opens the host menu.
                    HostSelectorField(
                        selected = selectedHost,
                        enabled = state !is LoginViewModel.State.Loading,
                        onClick = { hostMenuOpen = true },
                    )

                    // Each field writes straight back to its remembered variable, and nothing is
                    // trimmed or validated here.
                    TvTextField(
                        value = username,
                        onValueChange = { username = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = stringResource(R.string.login_username),
                        leadingIcon = Icons.Default.Person,
                        imeAction = ImeAction.Next,
                        autoFocus = true,
                    )

                    TvTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = stringResource(R.string.login_password),
                        leadingIcon = Icons.Default.Lock,
                        isPassword = true,
                        imeAction = ImeAction.Next,
                    )

                    // The playlist name is sent as typed, including when empty.
                    TvTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = stringResource(R.string.login_playlist_name),
                        leadingIcon = Icons.Default.Label,
                        imeAction = ImeAction.Done,
                    )

                    // Fixed minimum height so the status line doesn't shift the layout.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 18.dp),
                    ) {
                        // Binding s in the when gives each branch a smart-cast value to read
                        // messageRes or profile from. Any other state shows nothing, but the 18dp
                        // minimum height still holds the space.
                        when (val s = state) {
                            is LoginViewModel.State.Error -> {
                                Text(
                                    stringResource(s.messageRes),
                                    color = Accent,
                                    fontSize = 13.sp,
                                )
                            }
                            is LoginViewModel.State.Success -> {
                                Text(
                                    stringResource(R.string.login_service_detected, s.profile.serviceLabel),
                                    color = Success,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            else -> {}
                        }
                    }

                    // During loading the submit button is replaced by a spinner, so it cannot be
                    // pressed again until the state changes.
                    if (state is LoginViewModel.State.Loading) {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = Brand)
                        }
                    } else {
                        // The lambda reads the field values and host at tap time, not at
                        // composition time.
                        TvButton(
                            stringResource(R.string.login_submit),
                            onClick = {
                                viewModel.login(username, password, name, selectedHost)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // Calls onBack directly and is disabled during loading, like the system back
                    // handler above.
                    TextButton(
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state !is LoginViewModel.State.Loading,
                    ) {
                        Text(
                            stringResource(R.string.login_back),
                            color = TextSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a button-like row showing the current host, or the auto-detect text when none is picked.
 * Focus is tracked locally to restyle the background, border and icon tint. enabled only gates the
 * click; focus changes still restyle the row when it is disabled.
 */
@Composable
private fun HostSelectorField(
    selected: NamedHost?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // clip comes before background so the focus tint is cut to the rounded shape. The border then
    // draws on that same shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .tvClickable(
                shape = shape,
                onFocusChanged = { focused = it },
                onClick = { if (enabled) onClick() },
            )
            .clip(shape)
            .background(if (focused) BrandBlue.copy(alpha = 0.12f) else Color.Transparent)
            .border(
                1.5.dp,
                if (focused) Brand else Brand.copy(alpha = 0.3f),
                shape,
            )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.Dns,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (focused) Brand else TextSecondary,
        )
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.login_host_label),
                color = TextTertiary,
                fontSize = 11.sp,
            )
            // A null selection shows the auto-detect string instead of a host label.
            Text(
                selected?.label ?: stringResource(R.string.login_auto_detect),
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // The service badge appears only for an explicit host, since auto-detect has no service
        // yet.
        if (selected != null) {
            Text(
                selected.serviceLabel,
                color = BrandBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
        }
        Icon(
            Icons.Default.ArrowDropDown,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = TextSecondary,
        )
    }
}

/**
 * Lists an auto-detect entry first, then one row per host, and marks the current choice with a
 * check. The single FocusRequester is attached only to the checked row, so initial focus lands on
 * the current choice. Picking a row reports the host, or null for auto-detect. Dismissing reports
 * nothing, so the selection stays as it was.
 */
@Composable
private fun HostMenuDialog(
    hosts: List<NamedHost>,
    selected: NamedHost?,
    onPick: (NamedHost?) -> Unit,
    onDismiss: () -> Unit,
) {
    val firstFocus = remember { FocusRequester() }
    // With no host selected, the auto-detect row is both checked and given initial focus.
    val autoIsCurrent = selected == null
    // The platform default width is turned off so the Surface's own rules apply: 70% of the window
    // width, capped at 420dp, minus 24dp padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(0.7f)
                .padding(24.dp),
            shape = RoundedCornerShape(20.dp),
            color = com.bravebex.livepro.ui.theme.Surface,
        ) {
            // The height cap and scroll together keep a long host list inside a 420dp scrolling
            // area.
            Column(
                modifier = Modifier
                    .padding(vertical = 16.dp)
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    stringResource(R.string.login_choose_host),
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 30.dp, vertical = 8.dp),
                )
                // Auto-detect entry — first row.
                HostMenuRow(
                    title = stringResource(R.string.login_auto_detect),
                    subtitle = stringResource(R.string.login_auto_detect_sub),
                    checked = autoIsCurrent,
                    focusRequester = if (autoIsCurrent) firstFocus else null,
                    onClick = { onPick(null) },
                )
                // If the selected host is no longer in a refreshed list, no row gets the
                // requester. The focus request at the end then throws, and runCatching swallows
                // it, leaving focus wherever the dialog puts it.
                for (h in hosts) {
                    // Matching is by url rather than object identity, so a host from a refreshed
                    // list still shows as current.
                    val isCurrent = selected?.url == h.url
                    HostMenuRow(
                        title = h.label,
                        subtitle = h.serviceLabel,
                        checked = isCurrent,
                        focusRequester = if (isCurrent) firstFocus else null,
                        onClick = { onPick(h) },
                    )
                }
                // Runs inside the dialog once its rows are composed, so the checked row's
                // requester is attached.
                LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
            }
        }
    }
}

/**
 * Renders one selectable dialog entry with a title, a subtitle and an optional check mark. The
 * given focus requester is passed through to tvClickable. The focus background is drawn with the
 * row's shape between the outer and inner padding, so the tint sits inset from the dialog edge.
 */
@Composable
private fun HostMenuRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 3.dp)
            .tvClickable(
                shape = shape,
                focusRequester = focusRequester,
                onFocusChanged = { focused = it },
                onClick = onClick,
            )
            .background(
                if (focused) BrandBlue.copy(alpha = 0.16f) else Color.Transparent,
                shape,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(subtitle, color = TextSecondary, fontSize = 12.sp)
        }
        // The check only marks the current choice and does not affect focus or clicks.
        if (checked) {
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = BrandBlue,
            )
        }
    }
}

@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextPrimary,
    unfocusedTextColor = TextPrimary,
    disabledTextColor = TextSecondary,
    errorTextColor = TextPrimary,
    cursorColor = Brand,
    errorCursorColor = Brand,
    focusedBorderColor = Brand,
    unfocusedBorderColor = Brand.copy(alpha = 0.3f),
    disabledBorderColor = Brand.copy(alpha = 0.12f),
    errorBorderColor = Brand,
    focusedLabelColor = Brand,
    unfocusedLabelColor = TextSecondary,
    disabledLabelColor = TextTertiary,
    errorLabelColor = TextSecondary,
)

/**
 * The callbacks do nothing, so the preview shows the layout without navigating anywhere.
 */
@androidx.compose.ui.tooling.preview.Preview(showBackground = true, backgroundColor = 0xFF04070F)
@Composable
fun LoginScreenPreview() {
    BravebexTheme { LoginScreen(onBack = {}, onLoggedIn = {}) }
}
