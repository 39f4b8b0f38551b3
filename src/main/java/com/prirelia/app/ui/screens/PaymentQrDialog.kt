/*
 * Shows a payment dialog with the amount, optional notes and one QR image picked from a list of
 * options, plus a chip row for switching between them when there are several. PayFlowHost reads a
 * PayFlow's pending request and, when one exists, passes its fields into PaymentQrDialog.
 * Dismissal and the cancel button are routed to flow.cancel(), and the confirm button to
 * flow.confirm(). The selected option index is Compose state inside the dialog and decides whose
 * source PayQrImage loads. PayQrImage tries a decoded file bitmap first, then a packaged resource,
 * then a placeholder drawable.
 */
package com.prirelia.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.R
import com.prirelia.app.ui.theme.CardWhite as cardWhite
import com.prirelia.app.ui.theme.GoldLight as goldLight
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.HydroGold as hydroGold
import com.prirelia.app.ui.theme.SuccessGreen as successGreen
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary
import java.io.File

/**
 * Fill for the payment-method tab. Only this one tab is rendered, so it always looks selected.
 */
private val WechatGreen = Color(0xFF07C160)

/** 微信收款码付款对话框，支持在多张收款码之间切换 */
@Composable
fun PaymentQrDialog(
    title: String,
    amount: String,
    options: List<PayQrOption>,
    hydroPreview: String? = null,
    payeeHint: String? = null,
    onDismiss: () -> Unit,
    onPaid: () -> Unit
) {
    // 多收款码：默认选第一张；单码场景也按 0 取
    val selectedIndex = remember(options.size) { mutableIntStateOf(0) }
    // selectedIndex is remembered with options.size as its key, so a list of a different length
    // resets it to 0. getOrNull guards an index past the end. With an empty list, current is null
    // and PayQrImage falls back to the placeholder.
    val current = options.getOrNull(selectedIndex.intValue) ?: options.firstOrNull()

    // Tapping outside, pressing back and the cancel button all call onDismiss, while only the
    // confirm button calls onPaid. The dialog stays up for as long as the caller keeps composing
    // it, so closing is up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = textPrimary)
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Bottom alignment keeps the small label level with the bottom of the larger
                // amount text. The amount string is shown after the currency sign exactly as
                // passed, with no formatting here.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("应付金额 ", fontSize = 12.sp, color = textSecondary)
                    Text(
                        "¥$amount",
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFFE34D59)
                    )
                }
                // Only null hides the preview and its spacer, whereas payeeHint is also hidden
                // when blank.
                if (hydroPreview != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        hydroPreview,
                        fontSize = 12.sp,
                        color = hydroGold,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(Modifier.height(14.dp))

                // 支付方式标签：仅渲染微信 tab
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFF2F4F7))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) makes the single tab span the full width of the row.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(38.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(WechatGreen),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("微信支付", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // A hint that is empty or only whitespace is treated the same as null, so the box
                // and its spacer are skipped.
                if (!payeeHint.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFE8F5E9))
                            .padding(10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(payeeHint, fontSize = 11.sp, color = successGreen, lineHeight = 16.sp)
                    }
                }

                // 多收款码切换
                if (options.size > 1) {
                    Spacer(Modifier.height(10.dp))
                    // horizontalScroll keeps every chip reachable when the options are wider than
                    // the dialog.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Clicking a chip writes its index into selectedIndex. That recomposes the
                        // dialog, changes current, and gives PayQrImage a new source.
                        options.forEachIndexed { i, opt ->
                            val active = i == selectedIndex.intValue
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(if (active) goldPrimary else Color(0xFFF2F4F7))
                                    .clickable { selectedIndex.intValue = i }
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // A blank option title falls back to a 1-based label, so the
                                // option at index 0 reads "收款码 1".
                                Text(
                                    opt.title.ifBlank { "收款码 ${i + 1}" },
                                    fontSize = 11.sp,
                                    color = if (active) Color.White else textSecondary,
                                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // 收款码区：优先用本地文件图片；缺省回退占位图
                Box(
                    modifier = Modifier
                        .size(210.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(cardWhite)
                        .padding(6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // current?.source is null when options is empty, which leads PayQrImage to its
                    // placeholder branch.
                    PayQrImage(source = current?.source, modifier = Modifier.fillMaxWidth())
                }

                Spacer(Modifier.height(10.dp))
                Text(
                    "请使用【微信】扫描下方收款码完成付款",
                    fontSize = 12.sp,
                    color = textPrimary,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(6.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(goldLight)
                        .padding(10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "付款完成后请点击下方「我已付款，提交申请」。\n氢积分由管理人员核对收款记录后核发，客户端不提供审核操作。",
                        fontSize = 11.sp,
                        color = goldPrimary,
                        lineHeight = 16.sp
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onPaid) { Text("我已付款") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        containerColor = Color.White,
        shape = RoundedCornerShape(16.dp)
    )
}

@Composable
private fun PayQrImage(source: PayQrSource?, modifier: Modifier = Modifier) {
    // Keyed on source, so the file is decoded again only when a source that is not equal to the
    // previous one arrives, not on every recomposition. The decode itself runs synchronously
    // during composition.
    val bitmap = remember(source) {
        // Only the Image variant carries a file path. Any other source, or null, yields a null
        // bitmap here and is handled by the branches below.
        val path = (source as? PayQrSource.Image)?.path
        if (path != null) {
            val f = File(path)
            // A missing file gives null. If decodeFile returns null for unreadable data, the ?.
            // passes that null on, and if it throws, runCatching turns that into null too.
            if (f.exists()) {
                runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull()
            } else null
        } else null
    }
    when {
        // The branch order sets the priority: a decoded bitmap wins, and a Resource source uses
        // its res id. Everything else falls to the placeholder, including an Image whose file
        // failed to load and a null source.
        bitmap != null -> Image(
            bitmap = bitmap,
            contentDescription = "微信收款码",
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
        source is PayQrSource.Resource -> Image(
            painter = painterResource(source.res),
            contentDescription = "微信收款码",
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
        else -> Image(
            painter = painterResource(R.drawable.ic_pay_qr_placeholder),
            contentDescription = "微信收款码",
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
fun rememberPayFlow(): PayFlow {
    // remember with no keys keeps the same PayFlow instance across recompositions while the
    // calling composable stays in composition.
    return remember { PayFlow() }
}

@Composable
fun PayFlowHost(flow: PayFlow) {
    // With no pending request nothing is composed, so the dialog disappears as soon as pending
    // becomes null.
    val p = flow.pending ?: return
    PaymentQrDialog(
        title = p.title,
        amount = p.amount,
        options = p.options,
        hydroPreview = p.hydroPreview,
        payeeHint = p.payeeHint,
        onDismiss = { flow.cancel() },
        onPaid = { flow.confirm() }
    )
}
