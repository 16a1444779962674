package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.SearchIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Открывает живой канал: при необходимости переключает категорию,
 * дожидается загрузки списка каналов и открывает канал в главном потоке.
 */
internal class OpenLiveChannelCoroutine(
    private val viewModel: HomeViewModel,
    private val categoryId: String,
    private val streamId: Int,
    private val name: String,
    private val iconUrl: String,
    private val epgChannelId: String,
) {
    suspend operator fun invoke() {
        // A blank id is treated as unknown, so the search index is consulted.
        val known = categoryId.isNotBlank() && viewModel._allCats.value.any { it.id == categoryId }
        // Неизвестную категорию ищем по индексу поиска
        val realCatId = if (known) categoryId else SearchIndex.liveCategoryOf(viewModel.app, streamId)
        val cat = realCatId?.let { id -> viewModel._allCats.value.firstOrNull { it.id == id } }
        // No switch happens when no category is found or it is already selected; the current list
        // is used then.
        if (cat != null && viewModel._selectedCat.value?.id != cat.id) {
            viewModel.selectCategory(cat)
            // Ждём, пока список каналов загрузится или завершится ошибкой
            OpenLiveChannelFilteredFlow(viewModel._channels).first()
        }
        val chList = (viewModel._channels.value as? HomeViewModel.ChState.Ready)?.list.orEmpty()
        val ch = chList.firstOrNull { it.id == streamId }
            ?: Channel(streamId, name, iconUrl, false, epgChannelId)
        withContext(Dispatchers.Main) { viewModel.playChannel(ch) }
    }
}
