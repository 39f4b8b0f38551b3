/*
 * Turns a per-record key function into an index-based one by applying it to items[index].
 */
package com.prirelia.app.ui.screens

import com.prirelia.app.data.local.WithdrawRecordDto

class WithdrawItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<WithdrawRecordDto>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
