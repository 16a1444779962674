/*
 * Reports whether the EPG store holds entries; any thrown failure counts as none.
 */
package com.bravebex.livepro.ui.screens

internal fun HomeViewModel.hasEpgData(): Boolean =
        runCatching { epgStore.count() > 0 }.getOrDefault(false)
