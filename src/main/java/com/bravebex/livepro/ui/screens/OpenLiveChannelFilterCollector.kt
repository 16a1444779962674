/*
 * Forwards a ChState to the wrapped collector only when it is Ready or Err. Every other state is
 * dropped, so a waiting first() resumes only on one of those two.
 */
package com.bravebex.livepro.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/** Пропускает дальше только состояния Ready и Err. */
internal class OpenLiveChannelFilterCollector(
    private val downstream: FlowCollector<HomeViewModel.ChState>,
) : FlowCollector<HomeViewModel.ChState> {
    override suspend fun emit(value: HomeViewModel.ChState) {
        if (value is HomeViewModel.ChState.Ready || value is HomeViewModel.ChState.Err) {
            downstream.emit(value)
        }
    }
}
