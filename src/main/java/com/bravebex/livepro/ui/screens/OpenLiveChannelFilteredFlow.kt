/*
 * Each collect call subscribes to the source and passes its values through
 * OpenLiveChannelFilterCollector, so collectors receive only Ready and Err states.
 */
package com.bravebex.livepro.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OpenLiveChannelFilteredFlow(private val source: Flow<HomeViewModel.ChState>) : Flow<HomeViewModel.ChState> { override suspend fun collect(collector: FlowCollector<HomeViewModel.ChState>) { source.collect(OpenLiveChannelFilterCollector(collector)) } }
