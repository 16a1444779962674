package com.bravebex.livepro.ui.screens

/** Parameters for a confirmation dialog — plain data (strings + a callback):
 *  no Android types. */
internal data class ConfirmSpec(
  val title: String,
  val message: String,
  val confirmLabel: String,
  val destructive: Boolean,
  val onConfirm: () -> Unit,
)
