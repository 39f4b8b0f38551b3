/*
 * Fetches water machine data through the repository and returns its result unchanged.
 */
package com.prirelia.app.ui

import com.prirelia.app.data.AppRepository
import com.prirelia.app.data.remote.dto.AppWaterMachineDto

fun loadWaterMachinesRequest(viewModel: AppViewModel): AppRepository.ApiResult<AppWaterMachineDto> =
    viewModel.repo.waterMachines()
