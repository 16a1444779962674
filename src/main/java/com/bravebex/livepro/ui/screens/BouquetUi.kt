package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravebex.livepro.R
import com.bravebex.livepro.data.Bouquet
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.ui.components.TvButton
import com.bravebex.livepro.ui.components.TvOutlineButton
import com.bravebex.livepro.ui.components.TvTextField
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.PopupSurface
import com.bravebex.livepro.ui.theme.SelectedFill
import com.bravebex.livepro.ui.theme.Success
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textSecondary

/** The icons a bouquet can carry; a bouquet with another icon text shows it as an emoji. */
val BOUQUET_ICONS = listOf(
    BouquetIconDef("tv", Icons.Default.Tv), BouquetIconDef("sport", Icons.Default.SportsSoccer),
    BouquetIconDef("news", Icons.Default.Newspaper), BouquetIconDef("movie", Icons.Default.Movie),
    BouquetIconDef("star", Icons.Default.Star), BouquetIconDef("heart", Icons.Default.Favorite),
)

/** A bouquet's icon: one of [BOUQUET_ICONS], an emoji, or else the initial of its name. */
@Composable
fun BouquetGlyph(icon: String, size: Dp, initialFallback: Char?, fontSize: TextUnit) {
    val def = BOUQUET_ICONS.firstOrNull { it.key == icon }
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        when {
            def != null -> Icon(def.icon, null, tint = textPrimary, modifier = Modifier.size(size))
            icon.isNotBlank() -> Text(icon, fontSize = fontSize)
            initialFallback != null -> Text(initialFallback.toString(), color = textPrimary, fontSize = fontSize)
        }
    }
}

/** The trailing mark of a bouquet the channel is in. */
@Composable
fun MembershipCheck(inIt: Boolean) {
    if (inIt) Icon(Icons.Default.Check, null, tint = Success, modifier = Modifier.size(20.dp))
}

/** Adds a channel to some of the bouquets, or to one made on the spot. */
@Composable
internal fun QuickAddBouquetDialog(
    channel: Channel,
    bouquets: List<Bouquet>,
    onToggle: (Bouquet) -> Unit,
    onCreate: (name: String, icon: String) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.bouquet_add_to_title, channel.name), color = textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (bouquets.isNotEmpty()) Text(stringResource(R.string.bouquet_your_bouquets), color = textSecondary)
                bouquets.forEach { b ->
                    val inIt = b.channels.any { it.id == channel.id }
                    Row(
                        Modifier.fillMaxWidth().tvClickable(onClick = { onToggle(b) })
                            .background(if (inIt) SelectedFill else PopupSurface).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        BouquetGlyph(b.icon, 24.dp, b.name.firstOrNull(), 18.sp)
                        Column(Modifier.weight(1f)) {
                            Text(b.name, color = textPrimary)
                            Text(pluralStringResource(R.plurals.bouquet_channel_count, b.channels.size, b.channels.size), color = textSecondary, fontSize = 12.sp)
                        }
                        MembershipCheck(inIt)
                    }
                }
                Text(stringResource(R.string.bouquet_new_section), color = textSecondary)
                TvTextField(name, { name = it }, Modifier.width(320.dp), placeholder = stringResource(R.string.bouquet_name_placeholder))
                TvOutlineButton(stringResource(R.string.bouquet_create_add), onClick = { onCreate(name, "tv"); name = "" })
            }
        },
        confirmButton = { TvButton(stringResource(R.string.bouquet_done), onClick = onDismiss) },
        containerColor = PopupSurface,
    )
}

/** Creates a bouquet or renames one: its name and icon. A blank name keeps the default. */
@Composable
internal fun BouquetEditorDialog(bouquet: Bouquet?, onSave: (name: String, icon: String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(bouquet?.name.orEmpty()) }
    var icon by remember { mutableStateOf(bouquet?.icon ?: "tv") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (bouquet == null) R.string.bouquet_new_title else R.string.bouquet_rename), color = textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.bouquet_label_name), color = textSecondary)
                TvTextField(name, { name = it }, Modifier.width(320.dp), placeholder = stringResource(R.string.bouquet_name_placeholder2))
                Text(stringResource(R.string.bouquet_label_icon), color = textSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.size(40.dp).tvClickable(shape = CircleShape, onClick = { icon = "" })
                        .background(if (icon.isEmpty()) SelectedFill else PopupSurface, CircleShape), contentAlignment = Alignment.Center,
                        content = { ComposableSingletonsBouquetUi.noneLabel() })
                    BOUQUET_ICONS.forEach { def ->
                        Box(Modifier.size(40.dp).tvClickable(shape = CircleShape, onClick = { icon = def.key })
                            .background(if (icon == def.key) SelectedFill else PopupSurface, CircleShape), contentAlignment = Alignment.Center) {
                            Icon(def.icon, def.key, tint = textPrimary, modifier = Modifier.size(22.dp))
                        }
                    }
                }
            }
        },
        confirmButton = { TvButton(stringResource(if (bouquet == null) R.string.common_create else R.string.common_save), onClick = { onSave(name, icon) }) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsHomeScreen.cancelLabel) },
        containerColor = PopupSurface,
    )
}

/** Asks before a bouquet goes, saying how many channels it holds. */
@Composable
internal fun BouquetDeleteDialog(bouquet: Bouquet, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.bouquet_delete_title, bouquet.name), color = textPrimary) },
        text = { Text(pluralStringResource(R.plurals.bouquet_delete_channels, bouquet.channels.size, bouquet.channels.size), color = textSecondary) },
        confirmButton = { TvButton(stringResource(R.string.common_delete), onClick = onConfirm) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsHomeScreen.cancelLabel) },
        containerColor = PopupSurface,
    )
}

@Composable
internal fun BouquetActionMenu(bouquet: Bouquet, onRename: () -> Unit, onReorder: () -> Unit, onDelete: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.menu_bouquet_options), color = textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BouquetGlyph(bouquet.icon, 24.dp, bouquet.name.firstOrNull(), 18.sp); Text(bouquet.name, color = textPrimary)
                }
                TvOutlineButton(stringResource(R.string.common_rename), onClick = onRename)
                TvOutlineButton(stringResource(R.string.menu_reorder_bouquet), onClick = onReorder)
                TvOutlineButton(stringResource(R.string.menu_delete_bouquet), onClick = onDelete)
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsHomeScreen.cancelLabel) },
        containerColor = PopupSurface,
    )
}
