/*
 * Binds one channel to the favorite callback, so invoking it calls onFavorite with that channel.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Channel

/** Обработчик кнопки «избранное» строки канала. */
internal class ChannelFavoriteAction(
    private val onFavorite: (Channel) -> Unit,
    private val ch: Channel,
) : () -> Unit {
    override fun invoke() = onFavorite(ch)
}
