package com.bravebex.livepro.network

/**
 * A single streaming "service" tile: a curated set of category names.
 *
 * @param key   stable id for the service.
 * @param label display name.
 * @param hosts category names that a channel's category is matched against.
 */
data class ServiceDef(val key: String, val label: String, val hosts: List<String>)
