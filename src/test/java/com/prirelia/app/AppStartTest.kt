/*
 * Starts the app with local data and checks that the login button text is shown.
 */
package com.prirelia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The rule is empty because startApp launches the activity itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startsToTheLoginScreen() {
        startApp()
        rule.onNodeWithText("登 录").assertExists()
    }
}
