/*
 * Renders the free-device application card: a digits-only phone field, the fixed amount, the
 * user's star level and a pay button. The phone text lives in a MutableState owned by the caller,
 * and the form only reads and writes it. Pressing pay checks the phone length, then hands a
 * PayRequest to PayFlow, whose confirmation callback sends the application through AppViewModel.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirelia.app.R
import com.prirelia.app.data.RemoteSettings
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.common.GoldButton
import com.prirelia.app.ui.common.StarBadge
import com.prirelia.app.ui.theme.GoldLight as goldLight
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary
import com.prirelia.app.ui.theme.TextHint as textHint
import com.prirelia.app.ui.theme.TextPrimary as textPrimary
import com.prirelia.app.ui.theme.TextSecondary as textSecondary

/**
 * A composable function object that is built with all its inputs and then invoked, as in
 * FreeDeviceApplyForm(...)() inside a card. It keeps no state of its own, so building a new
 * instance on every recomposition loses nothing, because the phone text survives in phoneState.
 */
class FreeDeviceApplyForm(
  private val amountText: String,
  private val vm: AppViewModel,
  private val payFlow: PayFlow,
  private val amount: String?,
  private val hydroGain: String,
  private val star: StarLevel,
  private val phoneState: MutableState<String>,
  private val settings: RemoteSettings
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
            // The column stacks the phone field, the amount box, the star row and the pay button
            // in that order, with fixed spacers between them.
            Column {
              Text("申请信息", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
              Spacer(Modifier.height(12.dp))
              // Each edit keeps only digits and cuts the text to 11 characters. Pasting
              // "138-0000-0000" leaves "13800000000", and pasting more than 11 digits keeps the
              // first 11.
              AppTextField(
                value = phoneState.value,
                onValueChange = { phoneState.value = it.filter { c -> c.isDigit() }.take(11) },
                label = "账户充卡手机号码",
                placeholder = "请输入手机号",
                keyboardType = KeyboardType.Phone
              )
              Spacer(Modifier.height(14.dp))
              // The label sits outside the highlighted box, so only the figure and the
              // fixed-package note are highlighted.
              Text("套餐金额", color = textSecondary, fontSize = 13.sp)
              Spacer(Modifier.height(8.dp))
              // The amount is display-only. The sum that is paid comes from `amount`, not from
              // amountText.
              Box(
                modifier = Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(10.dp))
                  .background(goldLight),
                contentAlignment = Alignment.Center
              ) {
                // Bottom alignment, together with 4dp of bottom padding on the small note, keeps
                // the note near the base of the large amount.
                Row(verticalAlignment = Alignment.Bottom) {
                  Text(amountText, color = goldPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                  Text(
                    "  固定套餐，不可修改",
                    color = textSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 4.dp)
                  )
                }
              }

              Spacer(Modifier.height(14.dp))
              // The weighted spacer pushes the server-data hint to the right end of the row.
              Row(verticalAlignment = Alignment.CenterVertically) {
                Text("代理商星级", color = textSecondary, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                Text("读取服务器数据", color = textHint, fontSize = 11.sp)
              }
              Spacer(Modifier.height(8.dp))
              // This row uses its own hard-coded background colour instead of a theme colour,
              // clipped to 10dp corners.
              Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                  .background(Color(0xFFF2F4F7)).padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
              ) {
                // star is fixed when the form is built, so a change of level reaches this badge
                // only after the caller recomposes with a new value.
                StarBadge(level = star)
                Spacer(Modifier.weight(1f))
                // NORMAL gets no discount line, so discountLabel is only asked for agent levels.
                Text(
                  if (star == StarLevel.NORMAL) "您尚未成为代理，核发后由后台认定星级"
                    else "享受${star.level}星折扣：${settings.discountLabel(star)}",
                  color = textSecondary, fontSize = 12.sp
                )
              }

              // The request carries the label's amountText and a single QR image option. Its
              // preview is built from hydroGain, and the star is the one fixed for this form. The
              // completion callback given to applyFreeDeviceRecharge is empty, so the form itself
              // does nothing after the application is sent.
              Spacer(Modifier.height(14.dp))
              // Because the field holds digits only, a length of exactly 11 means 11 digits. This
              // check is the only gate before payment starts.
              GoldButton(text = "立即支付 $amountText", onClick = {
                if (phoneState.value.length != 11) {
                  // On a wrong length only a toast appears, and no payment is started.
                  vm.showToast("请输入正确的11位充卡手机号")
                } else {
                  // amount must be non-null once the button can be pressed, since `!!` throws
                  // otherwise. onConfirmed reads phoneState.value when payment is confirmed, so an
                  // edit made while paying is what gets sent.
                  payFlow.start(
                    PayRequest(
                      title = "交2000元押金领水机",
                      amount = amount!!,
                      options = listOf(PayQrOption(source = PayQrSource.Resource(R.drawable.pay_qr_10000))),
                      hydroPreview = "预计核发 $hydroGain 氢积分 + 水机1台",
                      onConfirmed = {
                        vm.applyFreeDeviceRecharge(phoneState.value, amount!!, star) {}
                      }
                    )
                  )
                }
              })
              // The footer tells the user to pay by scanning this page's own QR code in WeChat.
              Spacer(Modifier.height(8.dp))
              Text(
                "点击后使用微信扫码付款（本页专用收款码）", color = textHint, fontSize = 11.sp
              )
            }
  }
}
