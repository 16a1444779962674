/*
 * Renders a settings page with a left rail built from SettingsSection.entries and a right pane
 * whose content depends on the selected section, which is held in local state. Displayed values
 * come from SettingsViewModel flows, and changes go back through its setter and action methods.
 * Switching, adding and removing playlists are handed to the caller's callbacks. Removing a
 * playlist and every reset first store a ConfirmSpec, and the AlertDialog at the end runs the
 * stored action only when its confirm button is pressed. The private helpers Sub, Card, Toggle and
 * Choices give the sections shared text, card and control styling.
 */
package com.bravebex.livepro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bravebex.livepro.R
import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.i18n.AppLocale
import com.bravebex.livepro.i18n.findActivity
import com.bravebex.livepro.network.AppUpdate
import com.bravebex.livepro.network.LIVE_EVENT_LEAGUES
import com.bravebex.livepro.ui.components.TvButton
import com.bravebex.livepro.ui.components.TvOutlineButton
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.Canvas
import com.bravebex.livepro.ui.theme.Gold
import com.bravebex.livepro.ui.theme.PopupSurface
import com.bravebex.livepro.ui.theme.SelectedFill
import com.bravebex.livepro.ui.theme.SurfaceElevated
import com.bravebex.livepro.ui.theme.brandBlue
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textSecondary
import com.bravebex.livepro.ui.theme.textTertiary
import java.text.DateFormat
import java.util.Date

/**
 * Seek step choices in milliseconds. Labels show whole seconds, and the stored value is matched by
 * exact equality, so a value not in this list marks no choice.
 */
private val SEEK_STEPS = listOf(5_000L, 10_000L, 15_000L, 30_000L, 60_000L)

/**
 * Settings: a rail of the sections that [SettingsSection] lists and the selected one's content.
 * Opened from the update banner it starts on the update section and checks at once.
 */
@Composable
fun SettingsScreen(
    profiles: List<Profile>,
    currentUsername: String,
    deviceCode: String,
    onBack: () -> Unit,
    onAddProfile: () -> Unit,
    onEditProfile: (Profile) -> Unit,
    onDeleteProfile: (Profile) -> Unit,
    openUpdateOnLaunch: Boolean = false,
    vm: SettingsViewModel = viewModel(),
) {
    val ctx = LocalContext.current
    // Plain remembered state: the section is not persisted, so each new composition starts on
    // playlists unless opened for an update.
    var section by remember { mutableStateOf(if (openUpdateOnLaunch) SettingsSection.UPDATE else SettingsSection.PLAYLISTS) }
    // At most one pending confirmation; null means no dialog is shown.
    var confirm by remember { mutableStateOf<ConfirmSpec?>(null) }
    val update by vm.update.collectAsStateWithLifecycle()
    val liveEvents by vm.liveEvents.collectAsStateWithLifecycle()
    val seekStepMs by vm.seekStepMs.collectAsStateWithLifecycle()
    val epgOffsetMin by vm.epgOffsetMin.collectAsStateWithLifecycle()
    val startup by vm.startup.collectAsStateWithLifecycle()
    val accountInfo by vm.accountInfo.collectAsStateWithLifecycle()
    val epgRefresh by vm.epgRefresh.collectAsStateWithLifecycle()

    // Reruns whenever the profiles list changes, so status rows follow added or removed playlists.
    LaunchedEffect(profiles) { vm.loadAccountInfo(profiles) }
    // Keyed on Unit, so the check runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { if (openUpdateOnLaunch) vm.checkForUpdate() }
    // Back closes a pending confirmation first, and only leaves the screen when none is pending.
    BackHandler { if (confirm != null) confirm = null else onBack() }

    Row(Modifier.fillMaxSize().background(Canvas)) {
        Column(Modifier.width(240.dp).fillMaxHeight().background(SurfaceElevated).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.settings_title), color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp))
            // Rail rows follow the enum's declaration order. Unselected rows get a fully
            // transparent background, so only the selected row shows a fill.
            SettingsSection.entries.forEach { s ->
                Row(
                    Modifier.fillMaxWidth().tvClickable(onClick = { section = s })
                        .background(if (s == section) SelectedFill else PopupSurface.copy(alpha = 0f), RoundedCornerShape(10.dp)).padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(s.icon, null, tint = if (s == section) brandBlue else textSecondary)
                    Text(stringResource(s.labelRes), color = if (s == section) textPrimary else textSecondary, fontSize = 14.sp)
                }
            }
        }
        // Takes the remaining width and scrolls separately from the rail.
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(section.labelRes), color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            when (section) {
                SettingsSection.PLAYLISTS -> {
                    Sub(R.string.settings_playlists_sub)
                    profiles.forEach { p ->
                        Card {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // A null or blank label falls back to the username; the removal
                                // dialog names the playlist by the same rule.
                                Text(p.label?.ifBlank { null } ?: p.username, color = textPrimary, fontWeight = FontWeight.Bold)
                                Text(p.serviceLabel, color = textSecondary, fontSize = 12.sp)
                                // The current-profile marker compares usernames ignoring case.
                                if (p.username.equals(currentUsername, ignoreCase = true)) Text(stringResource(R.string.settings_pill_current), color = Gold, fontSize = 12.sp)
                            }
                            // No entry yet: still checking; a null answer: the portal could not say.
                            if (p.username !in accountInfo) Sub(R.string.settings_checking_status)
                            else accountInfo[p.username]?.let { info ->
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    // Only the word Active, in any letter case, counts as active;
                                    // every other status string shows as expired.
                                    Text(stringResource(if (info.status.equals("Active", true)) R.string.settings_status_active else R.string.settings_status_expired), color = textPrimary, fontSize = 13.sp)
                                    if (info.isTrial) Text(stringResource(R.string.settings_trial), color = Gold, fontSize = 13.sp)
                                    // expDate is treated as seconds and multiplied by 1000 for
                                    // Date's milliseconds, then formatted in the device locale's
                                    // default date style. No expiry text is shown when it is null.
                                    info.expDate?.let { Text(stringResource(R.string.settings_expires, DateFormat.getDateInstance().format(Date(it * 1000))), color = textSecondary, fontSize = 13.sp) }
                                    // Connections are shown as active against maximum, both taken
                                    // straight from the account info.
                                    Text(stringResource(R.string.settings_connections, info.activeConnections, info.maxConnections), color = textSecondary, fontSize = 13.sp)
                                }
                            } ?: Sub(R.string.settings_unavailable)
                            // Switching hands the profile straight to onEditProfile. Removal only
                            // stores a destructive confirmation whose action calls
                            // onDeleteProfile.
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                TvOutlineButton(stringResource(R.string.settings_switch_to_this), onClick = { onEditProfile(p) })
                                TvOutlineButton(stringResource(R.string.common_remove), onClick = {
                                    confirm = ConfirmSpec(ctx.getString(R.string.settings_remove_playlist_title), p.label?.ifBlank { null } ?: p.username,
                                        ctx.getString(R.string.common_remove), destructive = true) { onDeleteProfile(p) }
                                })
                            }
                        }
                    }
                    // The whole card acts as the add-playlist button.
                    Card(onClick = onAddProfile) {
                        Text(stringResource(R.string.profiles_add_playlist), color = textPrimary, fontWeight = FontWeight.Bold)
                        Sub(R.string.settings_add_playlist_sub)
                    }
                }
                SettingsSection.LIVE_EVENTS -> {
                    Sub(R.string.settings_events_sub)
                    // The league rows below stay shown and can be toggled whatever state this
                    // master switch is in.
                    Toggle(stringResource(R.string.settings_events_master), stringResource(R.string.settings_events_master_sub), liveEvents.enabled, vm::setMasterEvents)
                    Text(stringResource(R.string.settings_leagues), color = textSecondary, fontSize = 13.sp)
                    // A league counts as on unless it is named in disabledLeagues, so a league
                    // missing from that set shows as enabled.
                    LIVE_EVENT_LEAGUES.forEach { league ->
                        Toggle(league, null, league !in liveEvents.disabledLeagues) { vm.setLeagueEnabled(league, it) }
                    }
                }
                SettingsSection.PLAYER -> {
                    Sub(R.string.settings_player_sub)
                    Text(stringResource(R.string.settings_seek_step), color = textPrimary)
                    Sub(R.string.settings_seek_step_desc)
                    // Example: seekStepMs 15000 is index 2, so "15 s" gets the check mark; tapping
                    // index 4 stores 60000.
                    Choices(SEEK_STEPS.map { "${it / 1000} s" }, SEEK_STEPS.indexOf(seekStepMs)) { vm.setSeekStep(SEEK_STEPS[it]) }
                }
                SettingsSection.EPG -> {
                    Sub(R.string.settings_epg_sub)
                    Text(stringResource(R.string.settings_time_offset), color = textPrimary)
                    Sub(R.string.settings_epg_offset_desc)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each button moves the offset by 30 minutes from the currently collected
                        // value.
                        TvOutlineButton("−", onClick = { vm.setEpgOffset(epgOffsetMin - 30) })
                        // Formats minutes as signed hours and minutes: 150 gives "+2:30", and -90
                        // gives -1 hours and 30 minutes, so "-1:30". Zero shows the no-offset text
                        // instead.
                        Text(if (epgOffsetMin == 0) stringResource(R.string.settings_offset_none)
                            else "%+d:%02d".format(epgOffsetMin / 60, Math.abs(epgOffsetMin % 60)), color = textPrimary)
                        TvOutlineButton("+", onClick = { vm.setEpgOffset(epgOffsetMin + 30) })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The text next to the button follows EpgRefresh; any state other than the
                        // three named ones shows the force-refresh hint.
                        TvButton(stringResource(R.string.settings_refresh_guide), onClick = vm::refreshEpgNow)
                        when (epgRefresh) {
                            SettingsViewModel.EpgRefresh.RUNNING -> { ComposableSingletonsSettingsScreen.progressSpinner(); Sub(R.string.settings_guide_downloading) }
                            SettingsViewModel.EpgRefresh.DONE -> Sub(R.string.settings_guide_updated)
                            SettingsViewModel.EpgRefresh.FAILED -> Sub(R.string.settings_guide_failed)
                            else -> Sub(R.string.settings_guide_force)
                        }
                    }
                }
                SettingsSection.STARTUP -> {
                    Sub(R.string.settings_startup_sub)
                    // These rows act like radio buttons: the Boolean from Toggle is ignored and
                    // the tapped option is always stored, so tapping the selected option keeps it
                    // selected.
                    listOf(
                        Triple(StartupScreen.DASHBOARD, R.string.settings_startup_dashboard, R.string.settings_startup_dashboard_sub),
                        Triple(StartupScreen.LIVE, R.string.settings_startup_live, R.string.settings_startup_live_sub),
                        Triple(StartupScreen.LAST_CHANNEL, R.string.settings_startup_last_channel, R.string.settings_startup_last_channel_sub),
                    ).forEach { (s, label, sub) -> Toggle(stringResource(label), stringResource(sub), startup == s) { vm.setStartup(s) } }
                }
                SettingsSection.LANGUAGE -> {
                    Sub(R.string.settings_language_sub)
                    // The checked language is the tag AppLocale.resolve returns. Picking one
                    // passes its tag to AppLocale.set and recreates the host activity so its
                    // strings are loaded again; the recreate is skipped if no activity is found.
                    val current = AppLocale.resolve(ctx)
                    AppLocale.LANGUAGES.forEach { lang ->
                        Toggle(lang.nativeName, null, lang.tag == current) { AppLocale.set(ctx, lang.tag); ctx.findActivity()?.recreate() }
                    }
                }
                SettingsSection.RESET -> {
                    Sub(R.string.settings_reset_sub)
                    // Each entry pairs its texts with a SettingsViewModel member. The card only
                    // opens a destructive confirmation, and a.run(vm) executes after the user
                    // confirms.
                    listOf(
                        ResetAction(ctx.getString(R.string.settings_reset_order), ctx.getString(R.string.settings_reset_order_desc), ctx.getString(R.string.settings_reset_order_confirm), SettingsViewModel::resetOrder),
                        ResetAction(ctx.getString(R.string.settings_clear_favorites), ctx.getString(R.string.settings_clear_favorites_desc), ctx.getString(R.string.settings_clear_favorites_confirm), SettingsViewModel::resetFavoritesAll),
                        ResetAction(ctx.getString(R.string.settings_clear_history), ctx.getString(R.string.settings_clear_history_desc), ctx.getString(R.string.settings_clear_history_confirm), SettingsViewModel::resetHistory),
                        ResetAction(ctx.getString(R.string.settings_reset_subs), ctx.getString(R.string.settings_reset_subs_desc), ctx.getString(R.string.settings_reset_subs_confirm), SettingsViewModel::resetSubtitles),
                        ResetAction(ctx.getString(R.string.settings_reset_events), ctx.getString(R.string.settings_reset_events_desc), ctx.getString(R.string.settings_reset_events_confirm), SettingsViewModel::resetEvents),
                        ResetAction(ctx.getString(R.string.settings_clear_cache), ctx.getString(R.string.settings_clear_cache_desc), ctx.getString(R.string.settings_clear_cache_confirm), SettingsViewModel::clearCaches),
                        ResetAction(ctx.getString(R.string.settings_reset_latest), ctx.getString(R.string.settings_reset_latest_desc), ctx.getString(R.string.settings_reset_latest_confirm), SettingsViewModel::resetLatest),
                    ).forEach { a ->
                        Card(onClick = {
                            confirm = ConfirmSpec(a.label, a.confirmMessage, ctx.getString(R.string.settings_reset_confirm_label), destructive = true) { a.run(vm) }
                        }) {
                            Text(a.label, color = textPrimary, fontWeight = FontWeight.Bold)
                            Text(a.description, color = textSecondary, fontSize = 13.sp)
                        }
                    }
                }
                SettingsSection.UPDATE -> {
                    // Shows the installed version from AppUpdate above the update controls.
                    Text(stringResource(R.string.settings_app_version, AppUpdate.INSTALLED_VERSION), color = textSecondary)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // While checking, the button shows the checking text; the spinner shows
                        // both while checking and while downloading.
                        val checking = update.status == SettingsViewModel.UpdateStatus.CHECKING
                        TvButton(stringResource(if (checking) R.string.settings_check_updates_checking else R.string.settings_check_updates), onClick = vm::checkForUpdate)
                        if (checking || update.status == SettingsViewModel.UpdateStatus.DOWNLOADING) ComposableSingletonsSettingsScreen.progressSpinner()
                    }
                    // Statuses not listed here add nothing below the button.
                    when (update.status) {
                        SettingsViewModel.UpdateStatus.UP_TO_DATE -> Sub(R.string.settings_up_to_date)
                        SettingsViewModel.UpdateStatus.AVAILABLE -> Card {
                            Text(stringResource(R.string.settings_update_available_caps), color = Gold, fontSize = 12.sp)
                            Text(stringResource(R.string.settings_version_available, update.release?.versionName.orEmpty()), color = textPrimary, fontWeight = FontWeight.Bold)
                            TvButton(stringResource(R.string.settings_update_now), onClick = vm::downloadAndInstall)
                        }
                        // A negative progress shows the text with no number. Otherwise progress is
                        // treated as a fraction and truncated to a whole percentage, e.g. 0.437 *
                        // 100 gives 43.
                        SettingsViewModel.UpdateStatus.DOWNLOADING -> Text(
                            if (update.progress < 0) stringResource(R.string.settings_downloading)
                            else stringResource(R.string.settings_downloading_pct, (update.progress * 100).toInt()), color = textPrimary)
                        // A null error message leaves an empty line.
                        SettingsViewModel.UpdateStatus.FAILED -> Text(update.error.orEmpty(), color = textSecondary)
                        else -> Unit
                    }
                }
                SettingsSection.DEVICE -> {
                    Sub(R.string.settings_device_sub)
                    Card {
                        Text(stringResource(R.string.settings_device_id_caps), color = textTertiary, fontSize = 12.sp)
                        // Shows the device code exactly as the caller passed it, together with the
                        // package name read from the context.
                        Text(deviceCode, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.settings_package, ctx.packageName), color = textSecondary)
                        Text(stringResource(R.string.settings_app_version, AppUpdate.INSTALLED_VERSION), color = textSecondary)
                    }
                }
            }
        }
    }
    // Confirm clears the spec before running its action, so the dialog closes whatever the action
    // does next; dismissal and Cancel only clear it.
    confirm?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(c.title, color = textPrimary) },
            text = { Text(c.message, color = textSecondary) },
            confirmButton = { TvButton(c.confirmLabel, onClick = { confirm = null; c.onConfirm() }) },
            dismissButton = { TvOutlineButton(stringResource(R.string.common_cancel), onClick = { confirm = null }) },
            containerColor = PopupSurface,
        )
    }
}

/**
 * Secondary-style line for a string resource, used for section descriptions and status notes.
 */
@Composable
private fun Sub(id: Int) = Text(stringResource(id), color = textSecondary, fontSize = 13.sp)

/**
 * A click modifier is added only when onClick is given, so cards without it just group their
 * content.
 */
@Composable
private fun Card(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.tvClickable(onClick = onClick) else Modifier)
            .background(SurfaceElevated, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content,
    )
}

/**
 * The whole row handles the click and reports the flipped value. The Switch has no handler of its
 * own, so it only mirrors on.
 */
@Composable
private fun Toggle(label: String, sub: String?, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().tvClickable(onClick = { onChange(!on) }).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = textPrimary)
            sub?.let { Text(it, color = textSecondary, fontSize = 12.sp) }
        }
        Switch(checked = on, onCheckedChange = null)
    }
}

/**
 * A selected index of -1, from a failed indexOf, marks no option. Every button calls onSelect with
 * its own index.
 */
@Composable
private fun Choices(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        labels.forEachIndexed { i, l -> if (i == selected) TvButton("✓ $l", onClick = { onSelect(i) }) else TvOutlineButton(l, onClick = { onSelect(i) }) }
    }
}
