/*
 * Holds two shared composable lambdas used by the login screen. The first is the label inside a
 * back text button. The second composes LoginScreen with callbacks that do nothing, stored with
 * remember so recomposition passes LoginScreen the same function objects and does not see changed
 * parameters.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.bravebex.livepro.R
import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.ui.theme.textSecondary

object ComposableSingletonsLoginScreen {
    /**
     * Runs inside a RowScope, the button's content row. The scope is not used; the only child is
     * the label.
     */
    // Only the text and the secondary color are set, so font size and weight follow the
    // surrounding defaults.
    val backLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.common_back), color = textSecondary) }

    /**
     * Builds a LoginScreen with no external state and inert callbacks, so it only renders and
     * never navigates.
     */
    val preview: @Composable () -> Unit = {
        // No-op callbacks, remembered so the same instances survive recomposition
        val noOpAction: () -> Unit = remember { { } }
        // Accepts a Profile and ignores it, matching the profile-selection callback type
        // that LoginScreen expects.
        val noOpProfileAction: (Profile) -> Unit = remember { { profile: Profile -> } }
        LoginScreen(noOpAction, noOpProfileAction)
    }
}
