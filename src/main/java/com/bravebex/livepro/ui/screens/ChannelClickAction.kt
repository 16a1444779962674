package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Channel

/** Обработчик клика по строке канала; вне режима редактирования открывает канал. */
internal class ChannelClickAction(
    private val editing: Boolean,
    private val onChannelClick: (Channel) -> Unit,
    private val ch: Channel,
) : () -> Unit {
    /**
     * In editing mode a click opens nothing.
     */
    override fun invoke() { if (!editing) onChannelClick(ch) }
}
