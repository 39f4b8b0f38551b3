/*
 * Builds the home page as a lazy column of two items: a header, banner pager, two action buttons
 * and a card of account amounts, followed by a support card and a task card. Everything shown is
 * read from the AppUiState passed in. Clicks become route strings handed to onNavigate, so the
 * screen keeps no navigation state of its own. The banner carousel decodes cached image files off
 * the main thread and retries missing ones until all load or the time limit passes, while a
 * separate effect advances the pager every four seconds.
 */
package com.prirelia.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.R
import com.prirelia.app.data.AppRepository
import com.prirelia.app.domain.model.HydroAccount
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.Routes
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.HydroAmountText
import com.prirelia.app.ui.theme.BtnFreeDevice as btnFreeDevice
import com.prirelia.app.ui.theme.BtnShare as btnShare
import com.prirelia.app.ui.theme.CardWhite as cardWhite
import com.prirelia.app.ui.theme.DividerColor as dividerColor
import com.prirelia.app.ui.theme.GoldDark as goldDark
import com.prirelia.app.ui.theme.GoldLight as goldLight
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.WarningOrange as warningOrange
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Width-to-height ratio of a banner page: a page 352 dp wide is drawn 176 dp tall.
 */
private const val BANNER_ASPECT = 2f

@Composable
fun HomeScreen(
    state: AppUiState,
    vm: AppViewModel,
    onNavigate: (String) -> Unit
) {
    // Read once per composition; when overview or its account is null, the first card is still
    // drawn, just with no content inside.
    val overview = state.overview

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp)
    ) {
        // The header, banners, buttons and amount card share one lazy item, so they are composed
        // and scrolled as a single block.
        item {
            HomeHeader(state = state, onMessageClick = { onNavigate(Routes.MESSAGES) }, onUserClick = { onNavigate(Routes.PROFILE) })
            BannerCarousel(remoteBanners = state.appContent.banners)
            Spacer(Modifier.height(8.dp))

            // Maps button keys to routes; any key without a branch here does nothing, so a new
            // button also needs a matching case in this when.
            FunctionButtonRow(
                onAction = { action ->
                    when (action) {
                        "free_device" -> onNavigate(Routes.FREE_DEVICE)
                        "share" -> onNavigate(Routes.SHARE)
                        "consume" -> onNavigate("consume")
                        else -> {}
                    }
                },
                unreadCount = state.unreadMessages
            )
            Spacer(Modifier.height(12.dp))

            Column {
                AppCard {
                    overview?.account?.let { HydroInfoGrid(account = it) }
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        item {
            Column {
                Spacer(Modifier.height(8.dp))

                AppCard {
                    // 协议写明客服入口在「我的 - 联系客服」，按钮因此打开「我的」页。
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("专属客服", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.weight(1f))
                        Button(onClick = { onNavigate(Routes.PROFILE) }, colors = ButtonDefaults.buttonColors(containerColor = btnShare)) {
                            Text("联系客服", fontSize = 12.sp)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // 最新一条平台公告（notice 类系统消息）的标题；没有公告时显示默认文案。
                    Text(
                        state.messages.filter { it.category == "notice" }.maxByOrNull { it.createTime }?.title.orEmpty().ifBlank {
                            // With a null overview the comparison is null == 0, which is false, so
                            // the second fallback text is shown, the same as for a user who owns
                            // devices.
                            if (overview?.selfDeviceCount == 0) {
                                "新用户首个设备免费领取，领取后真实绑定并生成商品订单。"
                            } else {
                                "一分钱也不能少，想要哪个点哪个！"
                            }
                        },
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                }
                Spacer(Modifier.height(10.dp))

                // This card's count and texts are fixed literals; nothing in state changes them.
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("待完成任务", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                        Text("0", color = goldDark, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("任务|先做任务再做活动", color = warningOrange, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Text("现在还没有需要你完成的任务", color = textSecondary, fontSize = 12.sp)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Draws the gradient header with the logo, the masked phone, the first device's address and a bell
 * that carries a dot when messages are unread.
 */
@Composable
internal fun HomeHeader(
    state: AppUiState,
    onMessageClick: () -> Unit,
    onUserClick: () -> Unit
) {
    val user = state.user
    val unreadMessages = state.unreadMessages
    // Picking the smallest id keeps the shown address stable whatever order the device list
    // arrives in; an empty list gives null and the "not bound" text.
    val firstDevice = state.devices.minByOrNull { it.id }
    Column(
        Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(goldLight, cardWhite)))
            .statusBarsPadding()
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painter = painterResource(id = R.drawable.logo_xqf), contentDescription = null, modifier = Modifier.size(46.dp))
            Spacer(Modifier.width(10.dp))
            Column(
                Modifier
                    .weight(1f)
                    .clickable(onClick = onUserClick)
            ) {
                Text("用户：${maskPhone(user?.phone)}", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(5.dp))
                // Three cases: no device at all, a device with a non-blank address, or a device
                // whose address is blank, which gets its own "not set" label.
                Text(
                    "设备地址：" + when {
                        firstDevice == null -> "未绑定设备"
                        firstDevice.address.isNotBlank() -> firstDevice.address
                        else -> "未设置"
                    },
                    color = textSecondary,
                    fontSize = 11.sp
                )
            }
            // A 38 dp box clipped with a 19 dp corner radius is a full circle.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(cardWhite)
                    .clickable(onClick = onMessageClick),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Notifications,
                    contentDescription = "系统消息",
                    tint = goldDark,
                    modifier = Modifier.size(19.dp)
                )
                // The dot only signals that the unread count is above zero; the number itself is
                // not shown.
                if (unreadMessages > 0) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 4.dp, end = 4.dp)
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFE53935))
                    )
                }
            }
        }
    }
}

/**
 * Decodes a banner from the file the repository cached for it. A blank path or a file not
 * downloaded yet gives null, so the carousel retries it on its next pass.
 */
private fun loadBannerBitmap(item: AppRepository.AppContent.Item): Bitmap? {
    // The existence check avoids a decode attempt on paths whose download has not finished;
    // decodeFile still returns null for a file it cannot decode, which the caller treats like a
    // missing one.
    if (item.imagePath.isBlank() || !File(item.imagePath).exists()) return null
    return BitmapFactory.decodeFile(item.imagePath)
}

/**
 * Null, blank or shorter than 11 characters gives "***". Otherwise the first 3 characters and
 * everything from index 7 on are kept, so "13812345678" becomes "138****5678", and a longer string
 * keeps all of its trailing characters.
 */
private fun maskPhone(phone: String?): String {
    if (phone.isNullOrBlank() || phone.length < 11) return "***"
    return "${phone.substring(0, 3)}****${phone.substring(7)}"
}

@Composable
private fun BannerCarousel(remoteBanners: List<AppRepository.AppContent.Item>) {
    // With no banners nothing is emitted, so the header is followed directly by the spacer and
    // buttons.
    if (remoteBanners.isEmpty()) return
    // Keyed on the banner list, so a new list restarts loading from nothing. The initial empty
    // list makes every page a grey placeholder until the first pass publishes.
    val bitmaps by produceState(initialValue = emptyList<Bitmap?>(), key1 = remoteBanners) {
        // Starts with one null per banner so the first pass attempts every index.
        var list: List<Bitmap?> = MutableList<Bitmap?>(remoteBanners.size) { null }
        val deadline = System.currentTimeMillis() + 180_000L
        // Retry banners that failed to load every 2 s until all are loaded or the deadline passes
        while (true) {
            // Each pass decodes only the indices still null and carries loaded bitmaps over, so
            // once all but one have loaded, a pass reads a single file. runCatching turns a thrown
            // decode error into null, which is retried on the next pass.
            list = withContext(Dispatchers.IO) {
                remoteBanners.mapIndexed { index, item ->
                    if (list.getOrNull(index) == null) {
                        runCatching { loadBannerBitmap(item) }.getOrNull()
                    } else {
                        list[index]
                    }
                }
            }
            // Publishing after every pass lets banners that did load appear while the rest are
            // still retried.
            value = list
            // Stops once no entry is null or 180,000 ms (three minutes) have passed; with the 2 s
            // pause between passes that is no more than about 90 passes.
            if (list.any { it == null } == false || System.currentTimeMillis() > deadline) {
                break
            }
            delay(2000)
        }
    }
    // Page count comes from the banner list, not from loaded bitmaps, so pages whose image has not
    // loaded still exist and show the grey box.
    val pageCount = remoteBanners.size
    val pagerState = rememberPagerState(pageCount = { pageCount })
    // Every 4 s the pager moves one page unless the user is dragging; the modulo wraps the last
    // page to the first, e.g. with 3 pages, page 2 goes to 0. A single page never starts the loop,
    // and leaving composition cancels it.
    LaunchedEffect(pagerState, pageCount) {
        if (pageCount > 1) {
            while (true) {
                delay(4_000)
                if (!pagerState.isScrollInProgress) {
                    val next = (pagerState.currentPage + 1) % pageCount
                    pagerState.animateScrollToPage(next)
                }
            }
        }
    }
    // A page takes 88% of the screen width and 6% padding sits on each side, so the current page
    // is centred with neighbours peeking in: a 400 dp screen gives a 352 dp page, 24 dp side
    // padding and a 176 dp height.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val pageWidthDp = screenWidthDp.dp * 0.88f
    val bannerHeight = pageWidthDp / BANNER_ASPECT
    Column(Modifier) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = screenWidthDp.dp * 0.06f),
            pageSpacing = 8.dp
        ) { index ->
            Box(
                modifier = Modifier
                    .width(pageWidthDp)
                    .height(bannerHeight)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF2F4F7)),
                contentAlignment = Alignment.TopStart
            ) {
                // bitmaps can be shorter than the page count (empty before the first pass), so
                // getOrNull avoids an index error and leaves the placeholder.
                val bitmap = bitmaps.getOrNull(index)
                if (bitmap != null) {
                    val bannerImage = bitmap.asImageBitmap()
                    Image(
                        bitmap = bannerImage,
                        contentDescription = remoteBanners.getOrNull(index)?.title?.takeIf { it.isNotBlank() } ?: "宣传图 ${index + 1}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center
        ) {
            // One indicator per page; the current page is drawn as a 14 dp pill and the others as
            // 6 dp dots, and the row recomposes as currentPage changes.
            repeat(pageCount) { i ->
                Box(
                    Modifier
                        .padding(horizontal = 3.dp)
                        .size(width = if (i == pagerState.currentPage) 14.dp else 6.dp, height = 6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(if (i == pagerState.currentPage) goldPrimary else dividerColor)
                )
            }
        }
    }
}

/**
 * Two equal-width buttons that report the keys "free_device" and "share" to onAction, which
 * HomeScreen turns into routes.
 */
@Composable
private fun FunctionButtonRow(onAction: (String) -> Unit, unreadCount: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top
    ) {
        FunctionButton("免费水机", btnFreeDevice, Modifier.weight(1f)) { onAction("free_device") }
        FunctionButton("我要分享", btnShare, Modifier.weight(1f)) { onAction("share") }
    }
}

/**
 * Height is 58 dp for a title alone and 66 dp when a subtitle line is added below it.
 */
@Composable
private fun FunctionButton(
    title: String,
    background: Color,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(if (subtitle == null) 58.dp else 66.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (subtitle != null) {
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = Color.White.copy(alpha = 0.92f), fontSize = 12.sp)
            }
        }
    }
}

/**
 * Shows five labelled amounts in a two-column grid; chunked(2) yields rows of 2, 2 and 1.
 */
@Composable
private fun HydroInfoGrid(account: HydroAccount) {
    val pairs = listOf(
        "自己喝水" to account.waterCardHydro,
        "好友喝水" to account.shareFriendHydro,
        "自营机售水奖" to account.selfDeviceHydro,
        "好友机售水奖" to account.directDeviceHydro,
        "好友机奖" to account.directDeviceRewardHydro
    )
    Column {
        pairs.chunked(2).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                row.forEach { (label, value) ->
                    Column(modifier = Modifier.weight(1f).padding(vertical = 7.dp)) {
                        Text(label, color = textSecondary, fontSize = 12.sp)
                        Spacer(Modifier.height(2.dp))
                        HydroAmountText(value)
                    }
                }
                // The single-cell last row gets an empty weighted spacer so its cell stays half
                // width and lines up with the column above.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Rounds half up to two places, drops trailing zeros and avoids exponent form: 1.005 becomes
 * "1.01", 2.500 becomes "2.5", and 100.00 becomes "100" rather than "1E+2".
 */
private fun BigDecimal.pretty(): String = setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
