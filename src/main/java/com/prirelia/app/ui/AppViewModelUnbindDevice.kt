/*
 * Asks the repository to unbind the device with the given id.
 */
package com.prirelia.app.ui

internal suspend fun AppViewModel.unbindDeviceRequest(id: Long) =
    repo.unbindDevice(id)
