/*
 * Passes a device code and category to the repository's bind call, returning its result unchanged.
 */
package com.prirelia.app.ui

import com.prirelia.app.data.AppRepository
import com.prirelia.app.data.local.DeviceDto
import com.prirelia.app.domain.model.DeviceCategory

fun bindDeviceRequest(viewModel: AppViewModel, code: String, category: DeviceCategory): AppRepository.ApiResult<DeviceDto> =
    viewModel.repo.bindDevice(code, category)
