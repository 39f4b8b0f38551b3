/*
 * Triggers the repository's agent device QR refresh and returns its result.
 */
package com.prirelia.app.ui

import com.prirelia.app.data.AppRepository

fun refreshAgentDeviceQrRequest(viewModel: AppViewModel): AppRepository.ApiResult<Boolean> =
    viewModel.repo.refreshAgentDeviceQr()
