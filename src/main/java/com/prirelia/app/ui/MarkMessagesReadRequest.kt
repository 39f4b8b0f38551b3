/*
 * Calls the repository's mark-all-read method and returns its result.
 */
package com.prirelia.app.ui

import com.prirelia.app.data.AppRepository

fun markMessagesReadRequest(viewModel: AppViewModel): AppRepository.ApiResult<Boolean> =
    viewModel.repo.markAllMessagesRead()
