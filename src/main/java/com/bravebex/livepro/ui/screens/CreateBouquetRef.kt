package com.bravebex.livepro.ui.screens

/**
 * Returns createBouquet's string result, keeping the argument order first, then second.
 */
private class CreateBouquetRef(private val receiver: HomeViewModel) : kotlin.jvm.functions.Function2<kotlin.String, kotlin.String, kotlin.String> {
    override fun invoke(first: kotlin.String, second: kotlin.String): kotlin.String {
        return receiver.createBouquet(first, second)
    }
}
