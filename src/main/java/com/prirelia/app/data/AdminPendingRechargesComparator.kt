/*
 * Sorts recharge records by createTime, largest first.
 */
package com.prirelia.app.data

import com.prirelia.app.data.local.RechargeRecordDto

// Newest recharge records first.
internal class AdminPendingRechargesComparator : Comparator<RechargeRecordDto> {
    override fun compare(a: RechargeRecordDto, b: RechargeRecordDto): Int {
        // Passing b before a reverses the ascending order of compareValues.
        return compareValues(b.createTime, a.createTime)
    }
}
