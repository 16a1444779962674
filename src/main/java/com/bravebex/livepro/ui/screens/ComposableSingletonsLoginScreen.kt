/*
 * Holds two shared composable lambdas used by the login screen. The first is the label inside a
 * back text button. The second composes LoginScreen with callbacks that do nothing, stored with
 * remember so recomposition passes LoginScreen the same function objects and does not see changed
 * parameters.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.res.stringResource
import com.bravebex.livepro.R
import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.ui.theme.textSecondary

object `ComposableSingletons$LoginScreenKt` {
    /**
     * Runs inside a RowScope, the button's content row. The scope is not used; the only child is
     * the label.
     */
    internal val `lambda$_428520774`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-428520774, false) { textButton: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C293@12741L36,293@12736L65:LoginScreen.kt#eizwhv")
        // This uses the 0x11 mask because of the extra scope parameter; the two-parameter lambda
        // below uses 3.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-428520774, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$LoginScreenKt.lambda\$-428520774.<anonymous> (LoginScreen.kt:293)")
            }
            // Only the text and the secondary color are set, so font size and weight follow the
            // surrounding defaults.
            TextKt.Text__4IGK_g(stringResource(R.string.common_back, composer, 0), null, textSecondary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131066)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Builds a LoginScreen with no external state and inert callbacks, so it only renders and
     * never navigates.
     */
    internal val `lambda$410052085`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(410052085, false) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C459@19110L2,459@19127L2,459@19089L41:LoginScreen.kt#eizwhv")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(410052085, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$LoginScreenKt.lambda\$410052085.<anonymous> (LoginScreen.kt:459)")
            }
            // No-op callbacks, remembered so the same instances survive recomposition
            ComposerKt.sourceInformationMarkerStart(composer, -1076936553, "CC(remember):LoginScreen.kt#9igjgp")
            // rememberedValue returns Composer.Empty on the first composition. The lambda is
            // stored only then and read back from the slot table afterwards.
            var noOpAction = composer.rememberedValue()
            if (noOpAction == Composer.Empty) {
                val action: () -> Unit = { }
                composer.updateRememberedValue(action)
                noOpAction = action
            }
            ComposerKt.sourceInformationMarkerEnd(composer)
            // Each remember needs its own marker and slot. The second slot is read after the
            // first, and this order must stay fixed across compositions.
            ComposerKt.sourceInformationMarkerStart(composer, -1076936009, "CC(remember):LoginScreen.kt#9igjgp")
            var noOpProfileAction = composer.rememberedValue()
            if (noOpProfileAction == Composer.Empty) {
                // Accepts a Profile and ignores it, matching the profile-selection callback type
                // that LoginScreen expects.
                val action: (Profile) -> Unit = { profile: Profile -> }
                composer.updateRememberedValue(action)
                noOpProfileAction = action
            }
            ComposerKt.sourceInformationMarkerEnd(composer)
            // The casts restore the function types lost by storing the values as Any. The third
            // argument is null and left to LoginScreen.
            LoginScreen(noOpAction as () -> Unit, noOpProfileAction as (Profile) -> Unit, null, composer, 54, 4)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
}
