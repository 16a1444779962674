package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.EpgProgram

/** Загружает программы EPG для каналов; при ошибке возвращает пустую карту. */
internal class RefreshEpgMapCoroutine(
    private val viewModel: HomeViewModel,
    private val ids: List<String>,
) {
    /**
     * Any failure, cancellation included, yields an empty map instead of an exception.
     */
    suspend operator fun invoke(): Map<String, List<EpgProgram>> = try { viewModel.epgStore.programsForChannels(ids) } catch (_: Throwable) { emptyMap() }
}
