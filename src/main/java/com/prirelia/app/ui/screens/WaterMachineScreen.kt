/*
 * Builds the water machine page from state.waterMachines and starts a reload each time the screen
 * enters composition. Data flows one way: the view model fills AppUiState, the screen reads its
 * claimable, requests and bound lists, and the only write goes back through vm.claimWaterMachine.
 * That call comes either from a claimable card's button or from the manual entry form, whose two
 * fields are local remembered state. The three private composables below each turn one DTO into a
 * card, choosing fallback text and colours from its fields.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirelia.app.data.remote.dto.AppBindRequestDto
import com.prirelia.app.data.remote.dto.AppBoundMachineDto
import com.prirelia.app.data.remote.dto.AppClaimableMachineDto
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.ScreenScaffold
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.GoldButton
import com.prirelia.app.ui.theme.ErrorRed as errorRed
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.SuccessGreen as successGreen
import com.prirelia.app.ui.theme.TextHint as textHint
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary

/**
 * One LazyColumn holds four sections in fixed order: the summary row, the claimable list with
 * instructions, the manual form plus request history, and then the bound machines. Each section's
 * empty or loading branch swaps in a placeholder item rather than dropping the section.
 */
@Composable
fun WaterMachineScreen(state: AppUiState, vm: AppViewModel, onBack: () -> Unit) {
    // The form text lives only in remember, not rememberSaveable, so it is lost when the screen
    // leaves composition or is recreated.
    var manualNo by remember { mutableStateOf("") }
    var manualRemark by remember { mutableStateOf("") }
    // The Unit key makes the load run once per entry into composition; later recompositions caused
    // by state updates do not trigger it again.
    LaunchedEffect(Unit) { vm.loadWaterMachines() }
    val wm = state.waterMachines
    // Status 0 is counted as awaiting review; every other status value is left out of this count.
    val pending = wm.requests.count { it.status == 0 }

    ScreenScaffold("我的水机", onBack) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
        ) {
        item {
            // 顶部汇总卡
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("已绑定 ${wm.bound.size}", color = textPrimary, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // The review badge is hidden when nothing is pending, so a user with no open
                // requests sees only the bound count.
                if (pending > 0) {
                    Text("审核中 $pending", color = goldPrimary, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // ─── 区块 0：使用说明 + 区块 1 标题：可申请绑定（已分配给我但还没提交审核）───
        item {
            AppCard {
                Column {
                    Text("使用说明", color = textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "1. 下方「可申请绑定」列出的是水厂已在后台为你分配、但尚未绑定到你账号的水机。\n" +
                        "2. 找到自己的水机后点「这是我的水机，申请绑定」，会先创建审核单，等待水厂/运营审核通过。\n" +
                        "3. 机器不在列表里？点下面「输入机器号绑定」，弹窗填入设备码 / 机器码 / 机械码任一即可。提交后会先生成申请，审核通过后自动加入「已绑定」。\n" +
                        "4. 自定义备注（可选）：仅供你自己识别（如 家用 / 公司 / 老家），不会上传给水厂。",
                        color = textSecondary,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("可申请绑定 (${wm.claimable.size})",
                color = goldPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            Text("运营已为你分配这些水机，点下方按钮提交审核后正式归属你的账号",
                color = textHint, fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
        }
        // The loading flag only replaces the claimable section; the request and bound sections
        // below keep rendering whatever lists the state currently holds. A spinner shows even if
        // claimable machines were already loaded.
        if (state.waterMachinesLoading) {
            item { Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = goldPrimary) } }
        } else if (wm.claimable.isEmpty()) {
            item {
                AppCard {
                    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                        Text("您的机器暂未分配，运营人员后续会为您分配",
                            color = textSecondary, fontSize = 12.sp)
                    }
                }
            }
        } else {
            // A claimable card sends its deviceId as deviceNo and passes no remark, unlike the
            // manual form, which sends typed text plus a remark.
            items(wm.claimable) { claimable ->
                ClaimableItem(
                    machine = claimable,
                    onClaim = { vm.claimWaterMachine(deviceNo = claimable.deviceId) },
                )
            }
        }

        // ─── 手动输入机器号绑定 ───────────
        item {
            Spacer(Modifier.height(12.dp))
            AppCard {
                Column {
                    Text("输入机器号绑定", color = textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = manualNo,
                        onValueChange = { manualNo = it },
                        label = { Text("设备码 / 机器码 / 机械码") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = manualRemark,
                        onValueChange = { manualRemark = it },
                        label = { Text("自定义备注（可选）") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    // The label reads the same waterMachinesLoading flag as the list, so it shows
                    // the submitting text during any load, including the first one on entry.
                    GoldButton(
                        text = if (state.waterMachinesLoading) "提交中…" else "提交绑定申请",
                        onClick = {
                            if (manualNo.isNotBlank() && !state.waterMachinesLoading) {
                                vm.claimWaterMachine(deviceNo = manualNo.trim(), remark = manualRemark.trim())
                                // Both fields are cleared as soon as the call returns; nothing
                                // here waits for the state to report whether the claim succeeded.
                                manualNo = ""
                                manualRemark = ""
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // ─── 区块 2：绑定申请记录 ─────────────────
        item {
            Text("绑定申请记录 (${wm.requests.size})",
                color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
        }
        // The request history comes from the same load as the claimable list, and this placeholder
        // appears whenever the list is empty, even while loading.
        if (wm.requests.isEmpty()) {
            item { Text("暂无申请记录", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(8.dp)) }
        } else {
            items(wm.requests) { req -> BindRequestItem(request = req) }
        }

        // ─── 区块 3：已绑定 ───────────────────────
        item {
            Spacer(Modifier.height(12.dp))
            Row {
                Text("已绑定 (${wm.bound.size})",
                    color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                // The total counts the claimable machines with the bound ones and is hidden when
                // it is zero.
                if (wm.claimable.size + wm.bound.size > 0) Text("共 ${wm.claimable.size + wm.bound.size} 台", color = textHint, fontSize = 11.sp)
            }
            Spacer(Modifier.height(8.dp))
        }
        // The bound list is read straight from state; a successful claim only appears here after
        // the view model refreshes waterMachines.
        if (wm.bound.isEmpty()) {
            item { Text("尚未绑定任何水机", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(8.dp)) }
        } else {
            items(wm.bound) { bound -> BoundMachineItem(bound = bound) }
        }
        item {
            // 底部留白
            Spacer(Modifier.height(20.dp))
        }
        }
    }
}

/**
 * Draws one machine the user can claim and forwards the button tap to the caller's onClaim, which
 * owns the actual request.
 */
@Composable
private fun ClaimableItem(machine: AppClaimableMachineDto, onClaim: () -> Unit) {
    AppCard(modifier = Modifier.padding(vertical = 4.dp)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // With a blank deviceCode the title falls back to the id; for example,
                    // deviceCode "" with deviceId "8831" shows "#8831".
                    Text(
                        text = machine.deviceCode.takeIf { it.isNotBlank() } ?: "#${machine.deviceId}",
                        color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = listOfNotNull(
                            machine.deviceType.takeIf { it.isNotBlank() },
                            "编号 ${machine.deviceId}".takeIf { machine.deviceId.isNotBlank() },
                        ).joinToString("　"),
                        color = textSecondary, fontSize = 12.sp,
                    )
                    // The factory remark and the registered owner lines appear only when their
                    // fields are non-blank, each with a small spacer above it.
                    if (machine.deviceRemark.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text("水厂备注：${machine.deviceRemark}",
                            color = textHint, fontSize = 11.sp)
                    }
                    if (machine.distributor.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text("水厂登记归属：${machine.distributor}",
                            color = goldPrimary, fontSize = 11.sp)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            GoldButton(
                text = "这是我的水机，申请绑定",
                onClick = onClaim,
            )
        }
    }
}

/**
 * Renders one bind request. The pill colour comes from the numeric status, with 1 shown green, 2
 * red and every other value gold, while its text comes from statusLabel. Colour and wording are
 * therefore driven by separate fields.
 */
@Composable
private fun BindRequestItem(request: AppBindRequestDto) {
    val statusColor = when (request.status) {
        1 -> successGreen
        2 -> errorRed
        else -> goldPrimary
    }
    AppCard(modifier = Modifier.padding(vertical = 4.dp)) {
        Column {
            // 标题 + 状态胶囊
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title falls back to "#" plus tyDeviceId when deviceCode is blank, matching
                // the claimable card's rule but using the request's own id field.
                Text(
                    text = request.deviceCode.takeIf { it.isNotBlank() } ?: "#${request.tyDeviceId}",
                    color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The pill background is the status colour at 12% alpha behind text in the full
                // colour, so the tint always matches the label.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(statusColor.copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    Text(request.statusLabel, color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(6.dp))
            // The subtitle is built the same way as on the claimable card: the non-blank type and
            // id parts are joined with a full-width space.
            Text(
                text = listOfNotNull(
                    request.tyDeviceType.takeIf { it.isNotBlank() },
                    "编号 ${request.tyDeviceId}".takeIf { request.tyDeviceId.isNotBlank() },
                ).joinToString("　"),
                color = textSecondary, fontSize = 11.sp,
            )
            Spacer(Modifier.height(2.dp))
            // createTime is shown exactly as received, with no parsing or formatting here.
            Text("提交于 ${request.createTime}", color = textHint, fontSize = 11.sp)
            if (request.remark.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text("我的备注：${request.remark}", color = textSecondary, fontSize = 11.sp)
            }
            // The review comment appears in a grey box only when the reviewer left non-blank text,
            // keeping it apart from the user's own remark above.
            if (request.auditRemark.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFF7F8FA))
                        .padding(8.dp),
                ) {
                    Text("审核意见：${request.auditRemark}",
                        color = textSecondary, fontSize = 11.5.sp, lineHeight = 17.sp)
                }
            }
        }
    }
}

/**
 * Renders one bound machine. Status 1 shows as enabled in green, and any other value shows as
 * disabled in hint grey. The title uses deviceCode directly with no fallback, so a blank code
 * leaves the title empty.
 */
@Composable
private fun BoundMachineItem(bound: AppBoundMachineDto) {
    AppCard(modifier = Modifier.padding(vertical = 4.dp)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = bound.deviceCode,
                    color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = if (bound.status == 1) "已启用" else "已停用",
                    color = if (bound.status == 1) successGreen else textHint,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text("绑定于 ${bound.createTime}", color = textSecondary, fontSize = 11.sp)
            // The remark is shown without a prefix and only when it is non-blank.
            if (bound.remark.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(bound.remark, color = textHint, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
    }
}
