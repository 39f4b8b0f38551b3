/*
 * Turns a lazy-list index into its item's key; the index must lie within items.
 */
package com.prirelia.app.ui.screens

internal class RechargeScreenKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
