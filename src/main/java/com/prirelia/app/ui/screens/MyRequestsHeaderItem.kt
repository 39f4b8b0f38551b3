/*
 * Renders a lazy-list section header for claim requests, whose text embeds the size of the water
 * machine DTO's requests list.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prirelia.app.data.remote.dto.AppWaterMachineDto
import com.prirelia.app.ui.common.SectionHeader

@Suppress("UNUSED")
@Composable
internal fun LazyItemScope.MyRequestsHeaderItem(wm: AppWaterMachineDto) {
    SectionHeader("我的认领申请（${wm.requests.size} 条）")
}
