package com.bravebex.livepro.ui.screens

/**
 * Each collect re-collects the source through a fresh filtering collector.
 */
internal class OpenLiveChannelFilteredFlow(private val source: kotlinx.coroutines.flow.Flow<HomeViewModel.ChState>) : kotlinx.coroutines.flow.Flow<HomeViewModel.ChState> { override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<HomeViewModel.ChState>) { source.collect(OpenLiveChannelFilterCollector(collector)) } }
