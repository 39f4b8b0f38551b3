/*
 * Renders the recharge record row at a lazy-list index. The item at that index must be a
 * RechargeRecordDto, or the cast throws.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prirelia.app.data.local.RechargeRecordDto

internal class RechargeScreenRecordLambda(
    private val items: List<Any?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        RechargeRecordItem(items[index] as RechargeRecordDto)
    }
}
