/*
 * Holds two shared composable lambdas used by the player screen. The first fills its space with a
 * half-transparent black layer and is meant to be the content of an AnimatedVisibility. The second
 * draws a white back-arrow icon with a localized description for use inside a button. Neither one
 * reads state.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.IconKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bravebex.livepro.R

object `ComposableSingletons$PlayerScreenKt` {
    /**
     * Used as AnimatedVisibility content. It receives the visibility scope but does not use it;
     * the enter and exit animations belong to the caller.
     */
    internal val `lambda$_302038008`: Function3<AnimatedVisibilityScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-302038008, false) { animatedVisibility: AnimatedVisibilityScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C1086@54487L70:PlayerScreen.kt#eizwhv")
        // This lambda has no shouldExecute check, so its body runs every time it is invoked.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-302038008, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$PlayerScreenKt.lambda\$-302038008.<anonymous> (PlayerScreen.kt:1086)")
        }
        // Black at alpha 0.5 over the full area dims whatever lies behind it by half while it is
        // visible.
        BoxKt.Box(Modifier.Companion.fillMaxSize().background(Color.Companion.getBlack_0d7_KjU().copy(alpha = 0.5f)), composer, 6)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } as Function3<AnimatedVisibilityScope, Composer, Int, Unit>

    internal val `lambda$_1261349060`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-1261349060, false) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C1835@88335L36,1835@88305L120:PlayerScreen.kt#eizwhv")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1261349060, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$PlayerScreenKt.lambda\$-1261349060.<anonymous> (PlayerScreen.kt:1835)")
            }
            // The icon is 26 dp and white. The localized "back" string is its content description,
            // so accessibility services read the same word as the login back button.
            IconKt.Icon_ww6aTOc(Icons.Default.ArrowBack, stringResource(R.string.common_back, composer, 0), Modifier.Companion.size(26.dp), Color.Companion.getWhite_0d7_KjU(), composer, 3456, 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
}
