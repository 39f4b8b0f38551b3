/*
 * A payment that PayFlow holds; onConfirmed runs only through PayFlow.confirm.
 */
package com.prirelia.app.ui.screens

data class PayRequest(
    val title: String,
    val amount: String,
    val options: List<PayQrOption>,
    val hydroPreview: String? = null,
    val payeeHint: String? = null,
    val onConfirmed: () -> Unit
)
