/*
 * Stores the current epoch millis as text, the format the saved-timestamp reader parses.
 */
package com.bravebex.livepro.ui.screens

internal fun HomeViewModel.writeEpgTimestamp() = epgTimestampFile.writeText(System.currentTimeMillis().toString())
