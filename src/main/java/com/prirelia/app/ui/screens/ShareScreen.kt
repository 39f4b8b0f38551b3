/*
 * Builds the share page: an invite card with a QR code and share text, then a promo image with a
 * binding-rule note, all in one scrolling list under a titled scaffold. ShareScreen works out the
 * invite code, link and message from AppUiState and passes them, the view model and a cached QR
 * bitmap to ShareInviteContent. SharePromoItem loads the first configured promo image off the main
 * thread through promoBitmap. While that image is loading, or when it cannot be read, it shows a
 * packaged drawable instead.
 */
package com.prirelia.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.prirelia.app.R
import com.prirelia.app.domain.model.DeepLink
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.ScreenScaffold
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.InfoNote
import com.prirelia.app.ui.common.SectionHeader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 分享页：邀请二维码、邀请码、分享卡片 / 保存到相册 / 复制链接，以及宣传图片。
 */
@Composable
fun ShareScreen(state: AppUiState, vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Until the share info is loaded, the user's own code and the default landing link stand in.
    val inviteCode = state.inviteCode.ifBlank { state.user?.inviteCode.orEmpty() }
    // The invite link is both the QR content and the link that is shown and shared.
    val shareUrl = state.qrContent.ifBlank { DeepLink.landingUrl(inviteCode) }
    // The link sits on its own line after the message, so the shared text still carries a usable
    // link even when inviteCode is empty and leaves a gap in the sentence.
    val shareText = "我在「富氢福安」分享健康好水，注册填我的邀请码 $inviteCode，" +
        "一起富氢福安、阳光创富！\n$shareUrl"
    // Keyed on shareUrl, so the QR bitmap is rebuilt only when the link changes, for example when
    // loaded qrContent replaces the fallback landing URL, and not on every recomposition.
    val qrBitmap = remember(shareUrl) { ShareCard.generateQr(shareUrl, 512) }

    ScreenScaffold("我要分享", onBack) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                AppCard(modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 12.dp)) {
                    ShareInviteContent(state, inviteCode, shareUrl, shareUrl, context, shareText, vm, qrBitmap)
                }
            }
            // The promo section is a separate lazy item below the invite card, so the padded card
            // and the promo column scroll as one list.
            item { SharePromoItem(state, context) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

@Composable
private fun LazyItemScope.SharePromoItem(
    state: AppUiState,
    context: Context
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp)
    ) {
        Spacer(Modifier.height(6.dp))
        Spacer(Modifier.height(12.dp))
        SectionHeader("宣传图片")
        AppCard {
            Column {
                // Only the first sharePromo entry is used; an empty list or a null imagePath gives
                // an empty string, which promoBitmap turns into null.
                val promoPath = state.appContent.sharePromo.firstOrNull()?.imagePath.orEmpty()
                // Starts at null, so the fallback image shows until decoding finishes; a new
                // promoPath cancels the old load and starts another.
                val bitmap = produceState<Bitmap?>(initialValue = null, key1 = promoPath) {
                    value = promoBitmap(promoPath)
                }.value
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "宣传图片",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2.0f)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Uses a "promo_share" drawable if one is packaged, otherwise the bundled placeholder
                    val promoResId = remember {
                        // getIdentifier returns 0 when no such drawable exists, and the unkeyed
                        // remember keeps this lookup to once while the item stays composed.
                        context.resources.getIdentifier("promo_share", "drawable", context.packageName)
                    }
                    Image(
                        painter = painterResource(if (promoResId == 0) R.drawable.promo_share_placeholder else promoResId),
                        contentDescription = "宣传图片",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2.0f)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        InfoNote(listOf("每个人只能接受1个人的二维码，不能接受多个人的二维码进行绑定"), title = "绑定规则")
    }
}

/** 读取宣传图文件；路径为空、文件不存在或解码失败时返回 null，改用内置图片。 */
private suspend fun promoBitmap(path: String): Bitmap? = withContext(Dispatchers.IO) {
    // isFile is false both for missing paths and for directories; decodeFile itself returns null
    // for data it cannot decode, and runCatching also turns any thrown exception into null.
    if (path.isBlank() || !File(path).isFile) null
    else runCatching { BitmapFactory.decodeFile(path) }.getOrNull()
}
