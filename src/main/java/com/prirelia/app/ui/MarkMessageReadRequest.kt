/*
 * Marks the message with the given id read through the repository.
 */
package com.prirelia.app.ui

import com.prirelia.app.data.AppRepository

fun markMessageReadRequest(viewModel: AppViewModel, id: Long): AppRepository.ApiResult<Boolean> =
    viewModel.repo.markMessageRead(id)
