/*
 * Yields the saved EPG timestamp, or null when the file is missing or unparsable.
 */
package com.bravebex.livepro.ui.screens

internal fun HomeViewModel.readSavedEpgTimestamp(): Long? =
        epgTimestampFile.takeIf { it.exists() }?.readText()?.toLongOrNull()
