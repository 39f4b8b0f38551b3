/*
 * Renders a lazy-list section header for bound payment codes, whose text embeds the size of the
 * water machine DTO's bound list.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prirelia.app.data.remote.dto.AppWaterMachineDto
import com.prirelia.app.ui.common.SectionHeader

@Suppress("UNUSED")
@Composable
internal fun LazyItemScope.BoundCodesHeaderItem(wm: AppWaterMachineDto) {
    SectionHeader("我已绑定的收款码（${wm.bound.size} 台）")
}
