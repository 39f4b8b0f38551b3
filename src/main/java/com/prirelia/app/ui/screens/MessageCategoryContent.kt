/*
 * Draws a header block inside a lazy list item: a card with the message overview, then a
 * horizontal row of category chips. The chips share one MutableState<String> that the caller owns.
 * Tapping a chip writes its category key into that state. Each chip then compares the state with
 * its own key to choose its selected colors and weight.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirelia.app.ui.AppUiState
import com.prirelia.app.ui.AppViewModel
import com.prirelia.app.ui.common.AppCard
import com.prirelia.app.ui.theme.CardWhite
import com.prirelia.app.ui.theme.GoldPrimary
import com.prirelia.app.ui.theme.TextSecondary

@Composable
internal fun LazyItemScope.MessageCategoryContent(
    vm: AppViewModel,
    state: AppUiState,
    categories: List<Pair<String, String>>,
    filter: MutableState<String>
) {
    AppCard {
        MessageOverview(vm, state)
    }
    Spacer(Modifier.height(10.dp))
    // Horizontal row of category filter chips
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each pair is (category key, display label), and only the key is compared with
        // filter.value, so two pairs with the same key would both look selected.
        items(categories) { (cat, label) ->
            val sel = filter.value == cat
            // Clip comes before background so the fill gets rounded corners, and padding comes
            // after clickable so the whole padded chip takes taps.
            Box(
                modifier = Modifier.clip(RoundedCornerShape(14.dp))
                    .background(if (sel) GoldPrimary else CardWhite)
                    .clickable(onClick = remember(cat) { { filter.value = cat } })
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(label, fontSize = 12.sp, color = if (sel) Color.White else TextSecondary, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
    Spacer(Modifier.height(6.dp))
}
