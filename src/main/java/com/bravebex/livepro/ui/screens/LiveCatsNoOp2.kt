/*
 * A second single shared callback whose invocation also has no effect.
 */
package com.bravebex.livepro.ui.screens

data object LiveCatsNoOp2 : () -> Unit {
    override fun invoke() {
    }
}
