/*
 * Renders the invite-sharing panel: a QR image, the invite code, the sharer's nickname and three
 * action buttons, all driven by values the caller passes in rather than by state kept here. The QR
 * bitmap arrives already built. The share and save buttons each render a fresh card through
 * ShareCard from the nickname, code, QR content and URL, then hand it to ShareCard to share or
 * save to the gallery. Every action reports its outcome through vm.showToast, and the private
 * helpers below supply the common button style and the clipboard copy.
 */
package com.prirelia.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.theme.BtnShare as btnShare
import com.prirelia.app.ui.theme.GoldDark as goldDark
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.TextHint as textHint
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary

@Composable
internal fun ShareInviteContent(
    state: AppUiState, inviteCode: String, qrContent: String, shareUrl: String,
    context: Context, shareText: String, vm: AppViewModel, qrBitmap: Bitmap?
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 二维码大卡片
        Text("我的专属邀请二维码", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(14.dp))
        // The 210dp white box minus 8dp padding on each side leaves a 194dp square for the QR
        // image, so a white border always surrounds the code.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .size(210.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            // A null bitmap means the caller could not produce a QR image. The box keeps its size
            // and shows a text notice instead, so the layout below does not move.
            if (qrBitmap != null) {
                androidx.compose.foundation.Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "邀请二维码",
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Text("二维码生成失败", color = textSecondary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("邀请码：", color = textSecondary, fontSize = 13.sp)
            Text(inviteCode, color = goldPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        // 显示分享人昵称（昵称优先，无昵称不显示 ID）
        val nickPreview = state.user?.nickname ?: ""
        // With no user or no nickname this text is empty but still takes one line of height, so
        // the spacing below stays the same.
        Text(nickPreview, color = textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))

        // 主按钮：自绘邀请卡片并分享，发微信后好友长按可识别二维码
        ShareActionButton(
            text = "分享邀请卡片",
            color = btnShare,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The nickname is read again at click time instead of reusing nickPreview. The card
            // bitmap is rebuilt on every tap, and nothing is cached between the share and save
            // buttons.
            val nick = state.user?.nickname ?: ""
            val card = ShareCard.render(nick, inviteCode, qrContent, shareUrl)
            // shareImage returns a Boolean. A false result switches the toast to advise saving to
            // the gallery and sending the image by hand.
            val ok = ShareCard.shareImage(context, card, shareText)
            vm.showToast(
                if (ok) "选择微信好友发送即可（对方长按图片识别二维码）"
                else "分享失败，请改用「保存到相册」后手动发送"
            )
        }
        Spacer(Modifier.height(10.dp))

        // 保存到相册与复制链接
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on both buttons splits the row's width equally, after the 10dp gap
            // between them.
            ShareActionButton("保存到相册", goldPrimary, Modifier.weight(1f)) {
                val nick = state.user?.nickname ?: ""
                val card = ShareCard.render(nick, inviteCode, qrContent, shareUrl)
                // The toast attributes any false result from saveToGallery to storage permission.
                val ok = ShareCard.saveToGallery(context, card)
                vm.showToast(if (ok) "邀请卡片已保存到相册，可发朋友圈" else "保存失败，请检查存储权限")
            }
            ShareActionButton("复制链接", goldDark, Modifier.weight(1f)) {
                // Copies the full shareText, not only shareUrl, which matches the toast wording
                // about text and link. No result is checked, so the success toast always appears.
                copyToClipboard(context, shareText)
                vm.showToast("邀请文案与链接已复制")
            }
        }
        Spacer(Modifier.height(12.dp))

        Text("好友点开链接即可下载或打开 App：\n$shareUrl", color = textHint, fontSize = 11.sp, lineHeight = 16.sp)
    }
}

@Composable
private fun ShareActionButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // defaultMinSize keeps each button at least 52dp tall. maxLines = 2 lets a label wrap inside
    // the half-width buttons instead of being cut to one line. The clip and the shape use the same
    // 12dp radius, so the ripple and the background follow the same corners.
    Button(
        onClick = onClick,
        modifier = modifier
            .defaultMinSize(minHeight = 52.dp)
            .clip(RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 8.dp, vertical = 12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White)
    ) {
        Text(
            text = text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}

/** 复制文本到系统剪贴板 */
private fun copyToClipboard(context: Context, text: String) {
    // The clipboard service is cast directly to ClipboardManager. In the clip, "邀请链接" is only the
    // label, and the copied content is the text argument.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("邀请链接", text))
}
