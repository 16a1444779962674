/*
 * Holds one composable lambda that shows the localized "none" string as small, semibold text in
 * the secondary text color. The lambda is created once and shared by every composition that uses
 * it, so the same content is not rebuilt as a new function each time.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnitKt
import com.bravebex.livepro.R
import com.bravebex.livepro.ui.theme.textSecondary

object `ComposableSingletons$BouquetUiKt` {
    internal val `lambda$177990268`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(177990268, false) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C459@20918L36,459@20913L117:BouquetUi.kt#eizwhv")
        // The mask 3 keeps the lowest change bits. When they equal 2 and the composer allows
        // skipping, the body does not run and the text already on screen stays as it was.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(177990268, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$BouquetUiKt.lambda\$177990268.<anonymous> (BouquetUi.kt:459)")
            }
            // Only the color, an 11 sp font size and the SemiBold weight are set; every other Text
            // argument keeps its default.
            TextKt.Text__4IGK_g(stringResource(R.string.common_none, composer, 0), null, textSecondary, TextUnitKt.getSp(11), null, FontWeight.SemiBold, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199680, 0, 131026)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
}
