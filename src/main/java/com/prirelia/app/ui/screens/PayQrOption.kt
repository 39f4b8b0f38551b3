/*
 * One QR code a payer can choose, with labels that default to empty.
 */
package com.prirelia.app.ui.screens

data class PayQrOption(
    val title: String = "",
    val subtitle: String = "",
    val source: PayQrSource
)
