/*
 * Turns a key function on items into one taking a list index.
 */
package com.prirelia.app.ui.screens

private class KeyByIndex(
    private val key: (Any?)->Any,
    private val items: List<Any?>
) : (Int)->Any {
    override fun invoke(i: Int): Any = key(items[i])
}
