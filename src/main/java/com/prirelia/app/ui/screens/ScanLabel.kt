/*
 * Shows the clickable "扫一扫" text label in the gold theme colour as a composable slot. A tap sets
 * showScan to true, so code that reads that state can open scanning.
 */
package com.prirelia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirelia.app.ui.theme.GoldPrimary as goldPrimary

internal class ScanLabel(private val showScan: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "扫一扫",
            modifier = Modifier
                .clickable { showScan.value = true }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            color = goldPrimary,
            fontSize = 13.sp
        )
    }
}
