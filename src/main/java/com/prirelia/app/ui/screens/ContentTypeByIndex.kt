/*
 * Turns a content-type function on items into one taking a list index.
 */
package com.prirelia.app.ui.screens

private class ContentTypeByIndex(
    private val contentType: (Any?)->Any?,
    private val items: List<Any?>
) : (Int)->Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
