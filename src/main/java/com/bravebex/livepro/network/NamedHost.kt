package com.bravebex.livepro.network

/**
 * A named host entry. [label] is the display name, [url] the base host;
 * [serviceKey]/[serviceLabel] identify the service the host belongs to.
 */
data class NamedHost(val label: String, val url: String, val serviceKey: String, val serviceLabel: String)
