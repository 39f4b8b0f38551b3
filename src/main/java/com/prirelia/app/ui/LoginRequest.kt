/*
 * Passes phone, password and agreement flag to the repository's login, returning its result.
 */
package com.prirelia.app.ui

import com.prirelia.app.data.AppRepository
import com.prirelia.app.data.local.UserDto

fun loginRequest(viewModel: AppViewModel, phone: String, password: String, agreed: Boolean): AppRepository.ApiResult<UserDto> =
    viewModel.repo.login(phone, password, agreed)
