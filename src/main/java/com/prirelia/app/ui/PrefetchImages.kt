/*
 * Copies repository app content into the view model state; a result without data leaves the state
 * unchanged.
 */
package com.prirelia.app.ui

import kotlinx.coroutines.flow.update

fun prefetchImages(viewModel: AppViewModel) {
    val res = viewModel.repo.appContent()
    res.data?.let { c -> viewModel._state.update { it.copy(appContent = c) } }
}
