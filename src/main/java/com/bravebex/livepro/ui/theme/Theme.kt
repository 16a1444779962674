package com.bravebex.livepro.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.bravebex.livepro.device.isTelevisionDevice

/**
 * `true` when the current device is an Android TV / Google TV / Amazon Fire TV
 * box. Computed once from `PackageManager` + UiModeManager via [BravebexTheme].
 */
val LocalIsTv: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Only a dark scheme exists; roles not listed keep Material's dark defaults.
 */
private val BravebexColorScheme: ColorScheme = darkColorScheme(
    primary = BrandBlue,
    onPrimary = TextPrimary,
    primaryContainer = BrandIndigo,
    onPrimaryContainer = TextPrimary,
    secondary = BrandViolet,
    onSecondary = TextPrimary,
    tertiary = BrandVioletSoft,
    background = Canvas,
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceElevated,
    onSurfaceVariant = TextSecondary,
    error = LiveRed,
    onError = TextPrimary,
    outline = Outline,
    outlineVariant = TextTertiary,
    scrim = Scrim,
    surfaceContainer = SurfaceElevated,
    surfaceContainerHigh = SurfaceHigh,
)

@Composable
fun BravebexTheme(
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Keyless remember computes this once per BravebexTheme composition; a later context change won't
    // re-run it.
    val isTv = remember { isTelevisionDevice(context) }
    // Composables outside this provider read the default false and get phone layout.
    CompositionLocalProvider(LocalIsTv provides isTv) {
        MaterialTheme(
            colorScheme = BravebexColorScheme,
            typography = BravebexTypography,
            content = content,
        )
    }
}
