/*
 * A single shared no-op callback for row actions that should do nothing.
 */
package com.bravebex.livepro.ui.screens

internal object EmptyCallback : () -> Unit { override operator fun invoke() = Unit }
