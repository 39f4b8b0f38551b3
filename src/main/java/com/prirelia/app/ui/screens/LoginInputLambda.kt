package com.prirelia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.prirelia.app.ui.AppViewModel

/**
 * Input callback that passes each new value, together with the captured field states and view
 * model, to handleLoginInput.
 */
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
