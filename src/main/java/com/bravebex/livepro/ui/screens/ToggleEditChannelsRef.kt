/*
 * A function value with no arguments that calls HomeViewModel.toggleEditChannels.
 */
package com.bravebex.livepro.ui.screens

internal class ToggleEditChannelsRef(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.toggleEditChannels()
}
