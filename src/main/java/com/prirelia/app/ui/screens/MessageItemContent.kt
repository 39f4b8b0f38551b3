package com.prirelia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.prirelia.app.data.local.SystemMessageDto
import com.prirelia.app.ui.AppViewModel

@Composable
internal fun LazyItemScope.MessageItemContent(
    items: List<SystemMessageDto>,
    vm: AppViewModel,
    index: Int
) {
    val message = items[index]
    // Keyed on vm and message, so a different message gets a new callback that marks its own id.
    MessageItem(message, remember(vm, message) { { vm.markMessageRead(message.id) } })
}
