/*
 * Adapts HomeViewModel.createBouquet to a two-String function, passing both arguments through and
 * returning its result unchanged.
 */
package com.bravebex.livepro.ui.screens

private class CreateBouquetRef(private val receiver: HomeViewModel) : (String, String) -> String {
    override fun invoke(first: String, second: String): String {
        return receiver.createBouquet(first, second)
    }
}
