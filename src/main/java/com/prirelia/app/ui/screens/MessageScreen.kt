/*
 * Shows system messages with a category filter. MessageScreen keeps the selected key in remembered
 * state, filters state.messages by that key and renders a header item plus one item per message.
 * MessageOverview draws the summary row and MessageItem draws a single card, and both call back
 * into AppViewModel to mark messages read.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.data.local.SystemMessageDto
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.ScreenScaffold
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.EmptyHint
import com.prirelia.app.ui.common.MiniActionButton
import com.prirelia.app.ui.common.formatDateTime
import com.prirelia.app.ui.theme.ErrorRed
import com.prirelia.app.ui.theme.GoldPrimary
import com.prirelia.app.ui.theme.TextHint
import com.prirelia.app.ui.theme.TextPrimary
import com.prirelia.app.ui.theme.TextSecondary

/** 消息分类筛选：(分类 key, 标签)；"all" 不过滤。key 与消息的 category 一致。 */
private val MESSAGE_CATEGORIES = listOf(
    "all" to "全部",
    "notice" to "平台公告",
    "recharge" to "充值核发",
    "withdraw" to "提现审核",
    "subsidy" to "补贴发放",
    "star" to "星级变动",
)

/** 系统消息页：概览 + 分类筛选 + 消息列表，点开未读消息即标记已读。 */
@Composable
fun MessageScreen(state: AppUiState, vm: AppViewModel, onBack: () -> Unit) {
    // The filter lives only in remember, so it resets to "all" when the screen leaves composition.
    val filter = remember { mutableStateOf("all") }
    // Matching on category is exact: the filter "withdraw" keeps only messages whose category is
    // "withdraw", and a message with an unlisted category shows only under "all".
    val messages = state.messages.filter { filter.value == "all" || it.category == filter.value }

    ScreenScaffold("系统消息", onBack) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
            // The header item receives the filter state itself, so changing the filter there
            // recomposes this screen with a new list.
            item { MessageCategoryContent(vm, state, MESSAGE_CATEGORIES, filter) }
            if (messages.isEmpty()) {
                item { EmptyHint("暂无消息") }
            } else {
                // Lazy list keys must be unique, so two messages with the same id would make the
                // list throw.
                items(messages.size, key = { messages[it].id }) { i -> MessageItemContent(messages, vm, i) }
            }
            // The bottom spacer keeps the last card clear of the screen edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/** 消息概览：总条数、未读条数和「全部已读」 */
@Composable
internal fun MessageOverview(vm: AppViewModel, state: AppUiState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("系统消息", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // The total counts the full message list, not the filtered one. The unread figure
            // comes from unreadMessages, which is loaded separately from the list.
            Text("共 ${state.messages.size} 条，未读 ${state.unreadMessages} 条", color = TextSecondary, fontSize = 12.sp)
        }
        // Hidden once nothing is unread.
        if (state.unreadMessages > 0) {
            MiniActionButton("全部已读", { vm.markMessagesRead() }, color = GoldPrimary)
        }
    }
}

/** 单条消息卡片；未读消息带红点，点击未读消息时调用 onRead。 */
@Composable
internal fun MessageItem(message: SystemMessageDto, onRead: () -> Unit) {
    // A category with no filter entry is labelled as a platform notice.
    val label = MESSAGE_CATEGORIES.firstOrNull { it.first == message.category }?.second ?: "平台公告"
    // padding comes before clip and clickable, so the rounded clip and the touch area cover the
    // card but not its outer margin. Because enabled is tied to !read, read cards ignore taps and
    // never call onRead.
    AppCard(
        modifier = Modifier
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = !message.read, onClick = onRead),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!message.read) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(ErrorRed))
                    Spacer(Modifier.width(6.dp))
                }
                // Unread titles are bold and read ones medium. The title takes the remaining
                // width, which keeps the category label at the end of the row.
                Text(
                    message.title,
                    modifier = Modifier.weight(1f),
                    color = TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = if (message.read) FontWeight.Medium else FontWeight.Bold,
                )
                Text(label, color = GoldPrimary, fontSize = 11.sp)
            }
            // Blank content drops both the text and its spacer, so the time follows the title
            // directly.
            if (message.content.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(message.content, color = TextSecondary, fontSize = 12.sp, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(formatDateTime(message.createTime), color = TextHint, fontSize = 11.sp)
        }
    }
}
