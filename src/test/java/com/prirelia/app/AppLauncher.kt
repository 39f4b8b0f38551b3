/*
 * Runs MainActivity under Robolectric with native graphics and lets the main looper run for two
 * seconds. It then prints every text from the Compose semantics trees and draws the decor view
 * into a PNG.
 */
package com.prirelia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.prirelia.app.data.AppSettings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app with Robolectric as its host: builds MainActivity, prints the text on the screen and
 * writes a screenshot. Run it with the README's start command; -Dapp.server and -Dapp.remote set
 * AppSettings' serverBaseUrl and remoteEnabled, -Dapp.screenshot the PNG's path.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val settings = AppSettings(ApplicationProvider.getApplicationContext())
        // Each property is applied before the activity is built; an absent property leaves that
        // setting as it was.
        System.getProperty("app.server")?.let { settings.serverBaseUrl = it }
        // toBoolean gives true only for "true" in any letter case; any other value turns remote
        // mode off.
        System.getProperty("app.remote")?.let { settings.remoteEnabled = it.toBoolean() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Advancing the looper clock runs work posted or delayed within two seconds, so the
        // printed texts and the pixels reflect that state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val root = activity.window.decorView
        screenTexts(root).forEach(::println)
        val png = File(System.getProperty("app.screenshot", "target/screen.png"))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    companion object {
        /** The texts of the Compose screen under [view], in reading order. */
        fun screenTexts(view: View): List<String> {
            // A Compose root is read through its unmerged semantics tree, so texts inside merged
            // nodes still print separately; other views are searched depth-first in child order.
            if (view is ViewRootForTest) return texts(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view !is ViewGroup) return emptyList()
            return (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        }

        /**
         * Walks the tree in pre-order: a node's Text entries, then its editable text if any, then
         * the texts of its children.
         */
        private fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
                node.children.flatMap(::texts)
    }
}
