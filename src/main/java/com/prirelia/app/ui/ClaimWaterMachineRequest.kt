/*
 * Sends the device GUID, device number and remark to the repository's water machine claim,
 * returning its result.
 */
package com.prirelia.app.ui

import com.prirelia.app.data.AppRepository
import com.prirelia.app.data.remote.dto.AppClaimResultDto

fun claimWaterMachineRequest(viewModel: AppViewModel, deviceGuid: String, deviceNo: String, remark: String): AppRepository.ApiResult<AppClaimResultDto> =
    viewModel.repo.claimWaterMachine(deviceGuid, deviceNo, remark)
