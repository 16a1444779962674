package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.data.loadEpgOffsetMin

/** Читает сдвиг EPG из пользовательских настроек. */
internal class RefreshEpgOffsetCoroutine(private val viewModel: HomeViewModel) {
    /**
     * Only the app context is taken from the view model.
     */
    suspend operator fun invoke(): Int = viewModel.app.loadEpgOffsetMin()
}
