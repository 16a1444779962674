/*
 * Holds the fixed section headers of the dashboard's lazy list as shared composable lambdas, each
 * meant to be passed as the content of one list item. Every lambda follows the same path: it
 * checks whether it may skip, opens a trace section if tracing is on, and draws SectionHeader with
 * one localized title. The headers cover live events, continue watching, favorite channels, movies
 * and series, and latest movies and series. None of them reads state, so each instance stays valid
 * for the whole process.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.res.stringResource
import com.bravebex.livepro.R

/**
 * The fields are named after their group keys rather than in camel case, so this lint rule is
 * turned off for the object.
 */
@Suppress("ktlint:standard:backing-property-naming")
object `ComposableSingletons$DashboardScreenKt` {
    /**
     * Live events header. The same integer goes to composableLambdaInstance and traceEventStart,
     * so trace events are tied to this lambda's group.
     */
    internal val `lambda$_1058337486`: Function3<LazyItemScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-1058337486, false) { item: LazyItemScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C293@14914L41,293@14900L56:DashboardScreen.kt#eizwhv")
        // For item lambdas the mask 0x11 checks the bits that matter here. A result of 16 means
        // nothing changed; if the composer also allows skipping, skipToGroupEnd keeps the header
        // already emitted.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1058337486, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$DashboardScreenKt.lambda\$-1058337486.<anonymous> (DashboardScreen.kt:293)")
            }
            // Only the title string differs between these lambdas. The LazyItemScope receiver is
            // not used, so the header fills whatever space the item gives it.
            SectionHeader(stringResource(R.string.dash_live_events, composer, 0), composer, 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Continue-watching header, built the same way as the live events one but with its own key.
     */
    internal val `lambda$1132462057`: Function3<LazyItemScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(1132462057, false) { item: LazyItemScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C312@15868L47,312@15854L62:DashboardScreen.kt#eizwhv")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1132462057, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$DashboardScreenKt.lambda\$1132462057.<anonymous> (DashboardScreen.kt:312)")
            }
            // The title is looked up with stringResource during composition, so a locale change
            // produces new text when the item recomposes.
            SectionHeader(stringResource(R.string.dash_continue_watching, composer, 0), composer, 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Favorite channels header. Its negative key is written with an underscore in the field name.
     */
    internal val `lambda$_614555734`: Function3<LazyItemScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-614555734, false) { item: LazyItemScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C324@16367L47,324@16353L62:DashboardScreen.kt#eizwhv")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-614555734, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$DashboardScreenKt.lambda\$-614555734.<anonymous> (DashboardScreen.kt:324)")
            }
            // The trace section opened above must be closed below before returning, or trace
            // events would be left unbalanced.
            SectionHeader(stringResource(R.string.dash_favorite_channels, composer, 0), composer, 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Favorite movies header, following the same skip, trace and draw order.
     */
    internal val `lambda$1933393771`: Function3<LazyItemScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(1933393771, false) { item: LazyItemScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C330@16643L45,330@16629L60:DashboardScreen.kt#eizwhv")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1933393771, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$DashboardScreenKt.lambda\$1933393771.<anonymous> (DashboardScreen.kt:330)")
            }
            // SectionHeader receives the composer and a changed value of 0, so it makes its own
            // decision about skipping.
            SectionHeader(stringResource(R.string.dash_favorite_movies, composer, 0), composer, 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Favorite series header.
     */
    internal val `lambda$186375980`: Function3<LazyItemScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(186375980, false) { item: LazyItemScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C342@17129L45,342@17115L60:DashboardScreen.kt#eizwhv")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(186375980, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$DashboardScreenKt.lambda\$186375980.<anonymous> (DashboardScreen.kt:342)")
            }
            // Changing this resource id changes only this section's title; the key and the trace
            // label stay the same.
            SectionHeader(stringResource(R.string.dash_favorite_series, composer, 0), composer, 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Latest movies header, also stored under a negative key.
     */
    internal val `lambda$_1560641811`: Function3<LazyItemScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-1560641811, false) { item: LazyItemScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C354@17656L43,354@17642L58:DashboardScreen.kt#eizwhv")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1560641811, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$DashboardScreenKt.lambda\$-1560641811.<anonymous> (DashboardScreen.kt:354)")
            }
            // Same single call as the other headers, with the latest-movies title.
            SectionHeader(stringResource(R.string.dash_latest_movies, composer, 0), composer, 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Latest series header, the last of the dashboard section titles.
     */
    internal val `lambda$987307694`: Function3<LazyItemScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(987307694, false) { item: LazyItemScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C366@18103L43,366@18089L58:DashboardScreen.kt#eizwhv")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(987307694, changed, -1, "com.bravebex.livepro.ui.screens.ComposableSingletons\$DashboardScreenKt.lambda\$987307694.<anonymous> (DashboardScreen.kt:366)")
            }
            // If tracing is on, traceEventEnd runs after the header so the trace section started
            // above covers only this draw.
            SectionHeader(stringResource(R.string.dash_latest_series, composer, 0), composer, 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>
}
