/*
 * Each entry pairs a bottom navigation tab with its display label and a filled Material icon.
 */
package com.prirelia.app.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 底部导航栏：首页 / 分享 / 我的
 */
enum class BottomTab(
    val label: String,
    val icon: ImageVector
) {
    /**
     * Declaration order sets each entry's ordinal and the order returned by entries.
     */
    HOME("首页", Icons.Filled.Home),
    SHARE("分享", Icons.Filled.Share),
    PROFILE("我的", Icons.Filled.Person)
}
