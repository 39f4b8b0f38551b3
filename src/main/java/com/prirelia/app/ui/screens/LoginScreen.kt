/*
 * Builds the login and registration screen, plus a collapsible card for choosing a backend server.
 * LoginScreen keeps every form field as remembered local state and reaches the outside only
 * through AppViewModel: it asks whether a phone number has accepted the agreement before, shows
 * toasts, and calls login or register once the consent box is ticked, passing onLoggedIn along as
 * the completion lambda. A non-empty pending invite code in AppUiState switches the form to
 * registration. ServerSettingsSection writes the server address and remote switch straight into
 * the view model and runs a connection test, while TabText and AppTextField are shared styled
 * pieces.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirelia.app.R
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.common.GoldButton
import com.prirelia.app.ui.theme.AppBackground as appBackground
import com.prirelia.app.ui.theme.CardWhite as cardWhite
import com.prirelia.app.ui.theme.DividerColor as dividerColor
import com.prirelia.app.ui.theme.GoldDark as goldDark
import com.prirelia.app.ui.theme.GoldLight as goldLight
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.TextHint as textHint
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary

/**
 * Draws the brand header, the login/register card and the server card, with the scan and agreement
 * dialogs layered on top inside the same Box. The whole form is driven by the local state below,
 * so the view model only sees the values when a button is pressed.
 */
@Composable
fun LoginScreen(vm: AppViewModel, state: AppUiState, onLoggedIn: () -> Unit) {
    // All of this state uses plain remember rather than rememberSaveable, so it resets whenever
    // the composable leaves composition or the activity is recreated.
    var isRegister by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var showScanDemo by remember { mutableStateOf(false) }
    // 同意状态：每次进入登录页默认未勾选
    var agreed by remember { mutableStateOf(false) }
    var showAgreement by remember { mutableStateOf(false) }
    // 已回填过同意状态的手机号集合
    val agreedPhones = remember { mutableStateOf(emptySet<String>()) }

    // 进入登录页时若有待注册邀请码，自动填入邀请码并导向注册
    LaunchedEffect(state.pendingInviteCode) {
        // The effect is keyed on the pending code, so it runs again whenever that code changes.
        // Each run replaces whatever invite code was typed and forces the register tab.
        if (state.pendingInviteCode.isNotEmpty()) {
            inviteCode = state.pendingInviteCode
            isRegister = true
        }
    }
    // 该手机号曾同意过协议时，自动勾选同意
    fun syncAgreedFromStore() {
        // Only a complete 11-digit number is looked up. The agreedPhones set makes the back-fill
        // happen at most once per number. For example, if a stored number ticks the box and the
        // user then unticks it and retypes the same number, the set already holds it and the box
        // stays unticked.
        val p = phone.trim()
        if (p.length != 11) return
        if (agreedPhones.value.contains(p)) return
        if (vm.hasEverAcceptedAgreement(p)) {
            agreedPhones.value = agreedPhones.value + p
            agreed = true
        }
    }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(goldLight, appBackground)))) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(48.dp))

            // Logo + 品牌
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.logo_xqf),
                    contentDescription = "清源优选",
                    modifier = Modifier.size(64.dp)
                )
                Spacer(Modifier.size(12.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("清源优选", color = goldDark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Text("清源优选 · 富氢水推广平台", color = textSecondary, fontSize = 12.sp)
                }
            }

            Spacer(Modifier.height(28.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(cardWhite)
                    .padding(18.dp)
            ) {
                Column {
                    // 登录 / 注册 切换
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Returning to login keeps the current tick and then tries the back-fill
                        // for whatever number is already entered.
                        TabText("登录", !isRegister) { isRegister = false; syncAgreedFromStore() }
                        Spacer(Modifier.size(24.dp))
                        // Registering always needs a fresh tick, so switching to this tab clears
                        // agreed and the numbers already filled in.
                        TabText("注册", isRegister) { isRegister = true; agreed = false; agreedPhones.value = emptySet() }
                    }

                    Spacer(Modifier.height(16.dp))
                    AppTextField(phone, {
                        // Non-digits are dropped before truncating. Pasting "+86 138 1234 5678"
                        // keeps the digits "8613812345678" and then cuts them to "86138123456".
                        // The back-fill runs only on the login tab, so a full number typed while
                        // registering never ticks the box.
                        phone = it.filter { c -> c.isDigit() }.take(11)
                        // 手机号输满 11 位时尝试回填对应账号的同意状态（登录页联动）
                        if (phone.length == 11 && !isRegister) { syncAgreedFromStore() }
                    }, "手机号", "请输入11位手机号", keyboardType = KeyboardType.Phone)
                    Spacer(Modifier.height(12.dp))
                    // The password is passed on exactly as typed. The six-character minimum
                    // appears only in the placeholder and is not checked here.
                    AppTextField(password, { password = it }, "密码", "请输入密码（至少6位）", isPassword = true)

                    if (isRegister) {
                        Spacer(Modifier.height(12.dp))
                        // Nicknames are cut to 12 characters, and an empty value is still sent to
                        // register.
                        AppTextField(nickname, { nickname = it.take(12) }, "昵称", "选填，不填自动生成")
                        Spacer(Modifier.height(12.dp))
                        // Invite codes are upper-cased before truncation to 12 characters, so
                        // "ab12" is stored as "AB12". The scan icon only opens the demo dialog.
                        AppTextField(
                            inviteCode, { inviteCode = it.uppercase().take(12) }, "邀请码", "必填，用于绑定上级关系",
                            trailingIcon = {
                                IconButton(onClick = { showScanDemo = true }) {
                                    Icon(Icons.Filled.QrCodeScanner, contentDescription = "扫码", tint = goldPrimary)
                                }
                            }
                        )
                    }

                    // 协议勾选；协议内容可点文字查看
                    Spacer(Modifier.height(16.dp))
                    // The checkbox writes agreed directly, and the text action opens
                    // AgreementDialog through showAgreement.
                    AgreementConsentRow(agreed, { agreed = it }, { showAgreement = true })

                    Spacer(Modifier.height(12.dp))
                    // The button stays enabled, and consent is enforced inside onClick instead.
                    // Without a tick it only shows a toast; otherwise the current tab decides
                    // between register and login with the raw field values.
                    GoldButton(
                        text = if (isRegister) "注册并绑定上级" else "登 录",
                        onClick = {
                            if (!agreed) {
                                vm.showToast("请先阅读并勾选同意《用户及代理商协议》")
                            } else if (isRegister) {
                                // agreedToTerms is only reached once the agreement box is
                                // ticked.
                                vm.register(phone, password, inviteCode, nickname, agreedToTerms = true) { onLoggedIn() }
                            } else {
                                vm.login(phone, password, agreedToTerms = true) { onLoggedIn() }
                            }
                        },
                        enabled = true
                    )
                    // 未勾选时的引导提示
                    if (!agreed) {
                        // Shown whenever the box is unticked, so it disappears as soon as the
                        // back-fill or the user ticks it.
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "点击上方「登 录」会提示勾选同意《用户及代理商协议》",
                            color = textHint,
                            fontSize = 11.sp
                        )
                    }

                    // The demo hint appears only when remote mode is off, as read from the view
                    // model during composition.
                    if (!vm.remoteEnabled()) {
                        Spacer(Modifier.height(14.dp))
                        // 本地演示账号，点击一键回填
                        Text(
                            "演示账号：13800001234 / 123456（4星代理，数据与PPT原型一致）",
                            color = textHint, fontSize = 11.sp,
                            modifier = Modifier.clickable {
                                // Setting phone directly skips the field's onValueChange, so the
                                // digit filter and the agreement back-fill do not run for the demo
                                // number. The user still has to tick the box.
                                phone = "13800001234"; password = "123456"; isRegister = false
                            }
                        )
                    }
                }
            }

            // 登录卡片下方：后台服务器地址、远程开关与测试连接
            Spacer(Modifier.height(14.dp))
            // Placed outside the login card so the server can be configured before any login
            // attempt.
            ServerSettingsSection(vm)

            Spacer(Modifier.height(30.dp))
        }

        // 扫码模拟弹窗
        if (showScanDemo) {
            // A picked code is stored exactly as returned, without the field's upper-casing or
            // 12-character limit, and it closes the dialog.
            ScanDemoDialog(onDismiss = { showScanDemo = false }, onPick = { code ->
                inviteCode = code; showScanDemo = false; vm.showToast("已识别邀请码：$code")
            })
        }
        if (showAgreement) {
            AgreementDialog(onDismiss = { showAgreement = false })
        }
    }
}

/** 后台服务器配置（折叠卡片，默认折叠） */
@Composable
private fun ServerSettingsSection(vm: AppViewModel) {
    // serverUrl and remoteEnabled copy the view model's values only on first composition.
    // Afterwards they are kept in step by writing every change back to vm, not by re-reading it.
    var expanded by remember { mutableStateOf(false) }
    var serverUrl by remember { mutableStateOf(vm.serverBaseUrl()) }
    var remoteEnabled by remember { mutableStateOf(vm.remoteEnabled()) }
    var testing by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cardWhite)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The weight makes the title column fill the row and pushes the switch to the
                // right edge. Tapping anywhere on the title toggles the expanded body.
                Column(modifier = Modifier.weight(1f).clickable { expanded = !expanded }) {
                    Text(
                        (if (expanded) "▾ " else "▸ ") + "后台服务器（可选）",
                        color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        if (remoteEnabled) "已连接后台：数据以后台为准" else "未连接：使用本地演示数据",
                        color = textHint, fontSize = 11.sp
                    )
                }
                // The local flag and the view model are updated together, so the subtitle text and
                // the demo-account hint follow the switch.
                Switch(
                    checked = remoteEnabled,
                    onCheckedChange = {
                        remoteEnabled = it; vm.setRemoteEnabled(it)
                        expanded = true  // 切换开关后自动展开方便填地址
                    },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = goldPrimary)
                )
            }
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                AppTextField(
                    value = serverUrl,
                    onValueChange = { serverUrl = it; vm.setServerBaseUrl(it) },
                    label = "服务器地址",
                    placeholder = "https://server.example",
                    keyboardType = KeyboardType.Uri
                )
                Spacer(Modifier.height(10.dp))
                // The test uses the address currently in the field. testing disables the button
                // until the callback runs, so only one test runs at a time, and the callback
                // resets the flag and reports ok or failure with the returned message.
                GoldButton(
                    text = if (testing) "测试中…" else "测试连接",
                    onClick = {
                        testing = true
                        vm.testConnection(serverUrl) { ok, msg ->
                            testing = false
                            vm.showToast(if (ok) "后台连接正常：$msg" else "连接失败：$msg")
                        }
                    },
                    enabled = !testing
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "手机需与电脑在同一 WiFi；不填则使用本地演示数据。\n示例：https://server.example",
                    color = textHint, fontSize = 11.sp
                )
            }
        }
    }
}

@Composable
private fun TabText(text: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Selection changes colour, size and weight, so the active tab reads larger and bolder.
        Text(
            text,
            color = if (selected) textPrimary else textSecondary,
            fontSize = if (selected) 19.sp else 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
        Spacer(Modifier.height(4.dp))
        // The underline keeps its 3dp height even when unselected and only drops to zero width and
        // a transparent colour, so both tabs reserve the same space below their text.
        Box(Modifier.size(width = if (selected) 26.dp else 0.dp, height = 3.dp).clip(RoundedCornerShape(2.dp)).background(if (selected) goldPrimary else Color.Transparent))
    }
}

@Composable
fun AppTextField(
    value: String, onValueChange: (String) -> Unit, label: String, placeholder: String = "",
    isPassword: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text,
    trailingIcon: (@Composable () -> Unit)? = null
) {
    // Every field is single-line and full width. When isPassword is true the text is masked and
    // the keyboard type is forced to Password, which overrides any keyboardType the caller passed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 13.sp) },
        placeholder = { Text(placeholder, color = textHint, fontSize = 13.sp) },
        trailingIcon = trailingIcon,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = goldPrimary,
            focusedBorderColor = goldPrimary,
            unfocusedBorderColor = dividerColor,
            focusedLabelColor = goldPrimary
        )
    )
}
