/*
 * Renders the withdraw record at a given lazy-list index through WithdrawRecordItem.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prirelia.app.data.local.WithdrawRecordDto

class WithdrawItemsContent(
    private val items: List<WithdrawRecordDto>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val record = items[index]
        WithdrawRecordItem(record = record)
    }
}
