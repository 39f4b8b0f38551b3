package com.prirelia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startsToTheLoginScreenAndLogsIn() {
        startApp()
        rule.onNodeWithText("登 录").assertExists()
        rule.login()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("登 录").fetchSemanticsNodes().isEmpty() }

    }
}
