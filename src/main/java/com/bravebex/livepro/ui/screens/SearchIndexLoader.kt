/*
 * Wraps the search index load for the model's application so that a suspending caller continues
 * even when loading throws.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.SearchIndex
import kotlinx.coroutines.CoroutineScope

/** Loads [SearchIndex], ignoring any failure. */
internal class SearchIndexLoader(private val model: HomeViewModel) {

    suspend fun CoroutineScope.loadIndex() {
        runCatching { SearchIndex.ensureLoaded(model.app) }
    }
}
