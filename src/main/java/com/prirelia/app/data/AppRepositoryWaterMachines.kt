/*
 * Fetches the claimable water machine list from the server.
 */
package com.prirelia.app.data

import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.data.remote.dto.AppWaterMachineDto

internal suspend fun waterMachinesStep(sync: ServerSync): AppWaterMachineDto =
    sync.waterMachines()
