/*
 * Shared page chrome: a centred top bar with an optional back arrow, and a bottom navigation bar
 * that lists every BottomTab. The bottom bar only reports clicks and never navigates by itself.
 */
package com.prirelia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.ui.routeOfTab
import com.prirelia.app.ui.theme.CardWhite
import com.prirelia.app.ui.theme.GoldLight
import com.prirelia.app.ui.theme.GoldPrimary
import com.prirelia.app.ui.theme.TextPrimary
import com.prirelia.app.ui.theme.TextSecondary

/** 页面顶栏：居中标题，有返回回调时左侧显示返回箭头 */
@Composable
fun TopBar(title: String, onBack: (() -> Unit)? = null) {
    // statusBarsPadding comes before height, so the 48dp bar sits below the status bar drawn
    // edge-to-edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(CardWhite)
            .statusBarsPadding()
            .height(48.dp),
        contentAlignment = Alignment.Center
    ) {
        // The arrow is aligned to the start while the Box centres its other children, so the title
        // stays centred whether or not the arrow is shown.
        if (onBack != null) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = TextPrimary)
            }
        }
        // The title is drawn after the arrow, so it sits above it in the Box's stacking order.
        Text(text = title, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 底部导航栏：按 [BottomTab] 顺序排列，当前路由对应的标签高亮 */
@Composable
fun BottomBar(currentRoute: String?, onTabClick: (BottomTab) -> Unit) {
    // The container uses the card colour. Selected items get gold icons and text on a light gold
    // indicator, and unselected ones use the secondary text colour.
    NavigationBar(containerColor = CardWhite) {
        // Tabs appear in BottomTab declaration order, so reordering the enum reorders the bar. A
        // click passes the tab to onTabClick even when it is already selected, so the caller
        // decides whether to act.
        BottomTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = routeOfTab(tab) == currentRoute,
                onClick = { onTabClick(tab) },
                icon = { Icon(tab.icon, contentDescription = tab.label) },
                label = { Text(tab.label, fontSize = 11.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = GoldPrimary,
                    selectedTextColor = GoldPrimary,
                    indicatorColor = GoldLight,
                    unselectedIconColor = TextSecondary,
                    unselectedTextColor = TextSecondary
                )
            )
        }
    }
}
