/*
 * Shared helpers for UI tests: start the app in local or remote mode, log in through the screen,
 * read the latest toast, and wait for text that is produced off the main thread.
 */
package com.prirelia.app

import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prirelia.app.data.AppSettings
import org.robolectric.shadows.ShadowToast

/** Starts MainActivity as the launcher does: local demo data, or the backend at [server]. */
fun startApp(server: String? = null): ActivityScenario<MainActivity> {
    val settings = AppSettings(ApplicationProvider.getApplicationContext())
    // A null server turns remote mode off and leaves serverBaseUrl unchanged.
    settings.remoteEnabled = server != null
    server?.let { settings.serverBaseUrl = it }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Logs in through the login screen, ticking the agreement when it is not ticked yet. */
fun ComposeTestRule.login(phone: String = "13800001234", password: String = "123456") {
    onNodeWithText("手机号").performTextInput(phone)
    onNodeWithText("密码").performTextInput(password)
    // Clicks once for each agreement node whose toggle state is off; when the agreement is already
    // ticked, nothing matches and no click happens.
    onAllNodes(hasText("我已阅读并同意") and isOff()).fetchSemanticsNodes().forEach { _ -> onNodeWithText("我已阅读并同意").performClick() }
    onNodeWithText("登 录").performClick()
    waitForIdle()
}

/**
 * Returns null when no toast has been shown.
 */
fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Waits until [text] is on the screen: repository work runs off the main thread. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
