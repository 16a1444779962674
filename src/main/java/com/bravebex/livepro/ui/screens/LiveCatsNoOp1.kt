/*
 * A single shared callback whose invocation has no effect.
 */
package com.bravebex.livepro.ui.screens

data object LiveCatsNoOp1 : () -> Unit {
    override fun invoke() {
    }
}
