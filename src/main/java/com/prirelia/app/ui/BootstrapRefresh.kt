/*
 * Suspends on the repository's server refresh and returns its result.
 */
package com.prirelia.app.ui

import com.prirelia.app.data.AppRepository

suspend fun bootstrapRefresh(viewModel: AppViewModel): AppRepository.ApiResult<Boolean> =
    viewModel.repo.refreshFromServer()
