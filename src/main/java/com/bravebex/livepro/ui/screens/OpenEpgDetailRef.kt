/*
 * Adapts HomeViewModel.openEpgDetail into a (Channel, EpgProgram) -> Unit function that forwards
 * both arguments; unlike the private adapters beside it, it is internal, so other files in the
 * module can build it.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.EpgProgram

internal class OpenEpgDetailRef(private val receiver: HomeViewModel) : (Channel, EpgProgram) -> Unit {
    override fun invoke(channel: Channel, program: EpgProgram) {
        receiver.openEpgDetail(channel, program)
    }
}
