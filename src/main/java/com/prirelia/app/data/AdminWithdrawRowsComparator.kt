/*
 * Sorts withdraw records by queueNo, smallest first.
 */
package com.prirelia.app.data

import com.prirelia.app.data.local.WithdrawRecordDto

// Withdraw records in ascending queue order.
internal class AdminWithdrawRowsComparator : Comparator<WithdrawRecordDto> {
    override fun compare(a: WithdrawRecordDto, b: WithdrawRecordDto): Int {
        // Passing a before b keeps ascending order, and equal queueNo values compare as 0.
        return compareValues(a.queueNo, b.queueNo)
    }
}
