package com.prirelia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.prirelia.app.data.local.SystemMessageDto
import com.prirelia.app.ui.AppViewModel

@Composable
internal fun LazyItemScope.MessageItemContent(
    items: List<Any?>,
    vm: AppViewModel,
    i: Int
) {
    // A null entry or any type other than SystemMessageDto throws ClassCastException here.
    val m = items[i] as SystemMessageDto
    // Keyed on vm and m, so a different message gets a new callback that marks its own id.
    MessageItem(m, remember(vm, m) { { vm.markMessageRead(m.id) } })
}
