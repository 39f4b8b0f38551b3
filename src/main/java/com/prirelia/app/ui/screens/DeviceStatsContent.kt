/*
 * Shows three device counts side by side, each as a gold labelled stat with 台 appended, so 3 reads
 * "3 台".
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.prirelia.app.ui.LabeledStat
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary

/** 设备概览：本人 / 亲友 / 管理 三类设备台数 */
@Composable
internal fun DeviceStatsContent(selfCount: Int, friendCount: Int, managedCount: Int) {
    // SpaceAround gives each stat equal space around it, so the three spread evenly across the
    // width.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
        LabeledStat("本人设备", "$selfCount 台", goldPrimary)
        LabeledStat("亲友设备", "$friendCount 台", goldPrimary)
        // Counts every device not registered to the user personally, friends' ones included.
        LabeledStat("管理设备", "$managedCount 台", goldPrimary)
    }
}
