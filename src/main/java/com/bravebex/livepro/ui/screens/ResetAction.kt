/*
 * Holds a reset option's label, description, confirmation text and the action it runs on a
 * SettingsViewModel.
 */
package com.bravebex.livepro.ui.screens

internal data class ResetAction(
    val label: String,
    val description: String,
    val confirmMessage: String,
    val run: (SettingsViewModel) -> Unit
)
