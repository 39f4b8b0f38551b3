/*
 * Wraps the account field's change callback as a function object, so each typed value goes,
 * together with the login screen's states and view model, to handleLoginInput.
 */
package com.prirelia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.prirelia.app.ui.AppViewModel

internal class LoginInputLambda(
    private val inviteCode: MutableState<String>,
    private val account: MutableState<String>,
    private val phone: MutableState<String>,
    private val viewModel: AppViewModel,
    private val password: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        handleLoginInput(
            inviteCode = inviteCode,
            account = account,
            phone = phone,
            viewModel = viewModel,
            password = password,
            value = value
        )
    }
}

/**
 * 账号输入：与登录页手机号框同一规则，只保留数字并截到 11 位，账号即登录手机号。
 * Only account and phone change; the other states and the view model are passed along untouched.
 */
internal fun handleLoginInput(
    inviteCode: MutableState<String>,
    account: MutableState<String>,
    phone: MutableState<String>,
    viewModel: AppViewModel,
    password: MutableState<String>,
    value: String
) {
    // For example, "a1b2-345678901234" keeps its digits "12345678901234", then take(11) gives
    // "12345678901"; shorter input is kept whole.
    account.value = value.filter { c -> c.isDigit() }.take(11)
    // Reads the value just written, so phone always gets the filtered digits, never the raw input.
    phone.value = account.value
}
