/*
 * Holds one event's date, name and poster as plain strings.
 */
package com.bravebex.livepro.network

internal data class TsdbEvent(val date: String, val name: String, val poster: String)
