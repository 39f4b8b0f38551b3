package com.prirelia.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.prirelia.app.R
import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.common.InfoNote
import com.prirelia.app.ui.common.SectionHeader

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
                // An empty promo list or a null imagePath both become an empty string, which is
                // still passed to promoBitmap.
                val promoPath = state.appContent.sharePromo.firstOrNull()?.imagePath.orEmpty()
                // Keyed on promoPath, so the load restarts whenever the first promo's path
                // changes. Until it finishes, or whenever it yields null, the packaged drawable
                // below is shown.
                val bitmap = produceState<Bitmap?>(initialValue = null, key1 = promoPath) {
                    value = promoBitmap(promoPath)
                }.value
                if (bitmap != null) {
                    // Same 2:1 aspect ratio and crop as the fallback image, so swapping in the
                    // loaded bitmap keeps the card height unchanged.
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
                        // getIdentifier returns 0 when no such drawable exists. With no key,
                        // remember does this lookup only once while the item stays composed.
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
        // This rule is only shown to the user; nothing here enforces it.
        InfoNote(listOf("每个人只能接受1个人的二维码，不能接受多个人的二维码进行绑定"), title = "绑定规则")
    }
}
