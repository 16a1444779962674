/*
 * On TV only, toggles the grab on this row: a null or different grabbed index becomes this index,
 * and this index becomes null.
 */
package com.bravebex.livepro.ui.screens

internal class ToggleGrabAction(
    val isTv: Boolean,
    val index: Int,
    val grabbedBouquetIndex: androidx.compose.runtime.MutableState<Int?>,
) : () -> Unit {

    override fun invoke() {
        if (isTv) grabbedBouquetIndex.value.let {
            grabbedBouquetIndex.value = if (it == null || it != index) index else null
        }
    }
}
