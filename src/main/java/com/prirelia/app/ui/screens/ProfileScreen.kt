/*
 * Builds the profile tab from AppUiState: a user card with nickname, star badge, phone, invite
 * code and three figures, a service menu, and the actions block from ProfileActionsItem. It holds
 * no state of its own and reads every value from state on each recomposition. All navigation and
 * logout go through the callbacks passed in.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.R
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.Routes
import com.prirelia.app.ui.ScreenScaffold
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.HDivider
import com.prirelia.app.ui.common.LabeledValue
import com.prirelia.app.ui.common.MenuItem
import com.prirelia.app.ui.common.SectionHeader
import com.prirelia.app.ui.common.StarBadge
import com.prirelia.app.ui.common.pretty
import com.prirelia.app.ui.theme.CardWhite as cardWhite
import com.prirelia.app.ui.theme.HydroGold as hydroGold
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary
import java.math.BigDecimal

/**
 * 「我的」页：个人信息、服务入口，以及常用功能、退出登录与重置演示数据（ProfileActionsItem）。
 * Every menu row hands a route from Routes to onNavigate.
 */
@Composable
fun ProfileScreen(
    state: AppUiState,
    vm: AppViewModel,
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // user is null until a session has loaded, so every read of it below handles null.
    val user = state.user
    // With no user loaded, the star level falls back to NORMAL.
    val star = StarLevel.of(user?.starLevel ?: 0)
    // The actions object is rebuilt on every recomposition and is invoked later inside a
    // LazyColumn item, using that item's scope.
    val actions = ProfileActionsItem(vm, onLogout, onNavigate)

    ScreenScaffold(title = "我的") {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp)) {
            item {
                // The card adds its own horizontal padding because the list pads only vertically.
                AppCard(modifier = Modifier.padding(horizontal = 12.dp)) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // contentDescription is null, so accessibility services skip the logo.
                            Image(
                                painter = painterResource(R.drawable.logo_xqf),
                                contentDescription = null,
                                modifier = Modifier.size(52.dp).clip(CircleShape),
                            )
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // With no user, the nickname, phone and invite fields show
                                    // empty text instead of failing.
                                    Text(user?.nickname.orEmpty(), color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.width(8.dp))
                                    StarBadge(star)
                                }
                                Spacer(Modifier.height(4.dp))
                                Text("手机号：${user?.phone.orEmpty()}", color = textSecondary, fontSize = 12.sp)
                                // state.inviteCode is used unless it is blank, so a share payload
                                // that returns an empty code falls back here to the user's own
                                // code.
                                Text("邀请码：${state.inviteCode.ifBlank { user?.inviteCode.orEmpty() }}", color = textSecondary, fontSize = 12.sp)
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // Each figure takes weight(1f), so the three share the row equally.
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // A missing overview or account shows zero instead of hiding the
                            // figure.
                            LabeledValue(
                                "可提现氢积分",
                                (state.overview?.account?.withdrawableHydro ?: BigDecimal.ZERO).pretty(),
                                Modifier.weight(1f),
                                valueColor = hydroGold,
                                center = true,
                            )
                            // This counts every loaded device whatever its category, so it can be
                            // larger than the self-device count.
                            LabeledValue("我的设备", "${state.devices.size}", Modifier.weight(1f), center = true, unit = "台")
                            // Without a user the direct-push count shows 0.
                            LabeledValue("直推好友", "${user?.directPushCount ?: 0}", Modifier.weight(1f), center = true, unit = "人")
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            item {
                Column(Modifier.padding(horizontal = 12.dp)) {
                    SectionHeader("我的服务")
                    // clip comes before background, so the menu's white backing gets 12dp rounded
                    // corners.
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardWhite)) {
                        // Each menu row only calls onNavigate with its route, and the HDivider
                        // rows separate them.
                        MenuItem("设备管理") { onNavigate(Routes.DEVICE) }
                        HDivider()
                        MenuItem("我的水机") { onNavigate(Routes.WATER_MACHINE) }
                        HDivider()
                        MenuItem("水卡充值") { onNavigate(Routes.RECHARGE) }
                        HDivider()
                        MenuItem("折扣批发") { onNavigate(Routes.DISCOUNT) }
                        HDivider()
                        MenuItem("免费领水机") { onNavigate(Routes.FREE_DEVICE) }
                        HDivider()
                        // With 3 unread messages the row reads 系统消息（3 条未读）, and at 0 it shows the
                        // plain title.
                        MenuItem(if (state.unreadMessages > 0) "系统消息（${state.unreadMessages} 条未读）" else "系统消息") {
                            onNavigate(Routes.MESSAGES)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
            // 常用功能、退出登录、重置演示数据
            item { actions(this) }
            // A bottom spacer after the actions keeps the last row from sitting flush with the
            // screen edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
