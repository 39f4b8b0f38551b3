/*
 * A key or content-type function that returns null for every item.
 */
package com.prirelia.app.ui.screens

internal object RechargeScreenNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
