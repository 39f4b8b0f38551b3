/*
 * Renders the closing action block of a profile screen inside a lazy list item. It shows a rounded
 * card of three menu rows that pass route constants to onNavigate, then a logout pill. When the
 * model reports no remote backend, it also shows a demo notice and a reset button. Clicks are
 * delegated: logout goes through model.logout with onLogout as its callback, while reset clears
 * demo data and then calls onLogout directly.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.Routes
import com.prirelia.app.ui.common.HDivider
import com.prirelia.app.ui.common.MenuItem
import com.prirelia.app.ui.common.SectionHeader
import com.prirelia.app.ui.theme.CardWhite as cardWhite
import com.prirelia.app.ui.theme.ErrorRed as errorRed
import com.prirelia.app.ui.theme.GoldDark as goldDark
import com.prirelia.app.ui.theme.GoldLight as goldLight
import com.prirelia.app.ui.theme.TextHint as textHint

/**
 * Built with the view model and two callbacks, then called like a function with the caller's
 * LazyItemScope; the click lambdas capture these constructor values.
 */
internal class ProfileActionsItem(
    private val model: AppViewModel,
    private val onLogout: () -> Unit,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
            Column(Modifier.padding(horizontal = 12.dp)) {
                SectionHeader("常用功能")
                // Clipping before background makes the white fill follow the 12dp corners; in the
                // reverse order the fill would paint square corners.
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardWhite)) {
                    // Each row only forwards a Routes constant, leaving back-stack handling to
                    // onNavigate.
                    MenuItem("积分明细") { onNavigate(Routes.HYDRO_DETAIL) }
                    HDivider()
                    MenuItem("提现记录") { onNavigate(Routes.WITHDRAW) }
                    HDivider()
                    MenuItem("我要分享") { onNavigate(Routes.SHARE) }
                }
                Spacer(Modifier.height(14.dp))
                // A 23dp radius is half the 46dp height, so both ends are full semicircles; clip
                // comes before clickable, so the ripple stays inside the pill.
                Box(
                    Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(23.dp))
                        .background(cardWhite).clickable { model.logout(onLogout) },
                    Alignment.Center
                ) { Text("退出登录", color = errorRed, fontSize = 15.sp) }
                // Demo-mode notice and reset button, shown only without a remote backend
                if (!model.remoteEnabled()) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "当前为本地演示数据模式：业务规则在客户端本地计算，演示人数为示例值，正式环境由服务器下发。",
                        color = textHint,
                        fontSize = 11.sp,
                        lineHeight = 15.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    // Same half-height rule (20dp on 40dp); resetDemoData runs first and onLogout
                    // second, bypassing model.logout.
                    Box(
                        Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(20.dp))
                            .background(goldLight).clickable { model.resetDemoData(); onLogout() },
                        Alignment.Center
                    ) { Text("重置演示数据", color = goldDark, fontSize = 13.sp) }
                }
            }
        }
    }
}
