/*
 * Adapts a per-record content-type function into an index-based one by applying it to the record
 * at that index.
 */
package com.prirelia.app.ui.screens

import com.prirelia.app.data.local.WithdrawRecordDto

class WithdrawItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<WithdrawRecordDto>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
