/*
 * Tags a text fragment as either a number or a label, so callers can style the two kinds
 * differently.
 */
package com.prirelia.app.ui.common

sealed interface NumPart {
    val text: String
    data class Number(override val text: String) : NumPart
    data class Label(override val text: String) : NumPart

    companion object {
        /**
         * These factories return the interface type rather than the concrete data class.
         */
        fun number(text: String): NumPart = Number(text)
        fun label(text: String): NumPart = Label(text)
    }
}
