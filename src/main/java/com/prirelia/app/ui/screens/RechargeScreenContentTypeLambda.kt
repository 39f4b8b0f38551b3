/*
 * Turns a lazy-list index into its item's content type; the index must lie within items.
 */
package com.prirelia.app.ui.screens

internal class RechargeScreenContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
