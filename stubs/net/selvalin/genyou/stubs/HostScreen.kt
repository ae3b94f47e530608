package net.selvalin.genyou.stubs

// What a person does with the started app in Robolectric: reads the texts on the screen (the
// activity's window and an open dialog) and taps what shows a text, through Compose's semantics.

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

class HostScreen(private val activity: Activity) {

    /** Runs the main looper and its clock forward so that coroutines, navigation and frames settle. */
    fun settle(rounds: Int = 10) = repeat(rounds) {
        Thread.sleep(10)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    fun texts(): List<String> = nodes().mapNotNull { text(it) }

    fun has(text: String) = text in texts()

    /** Waits (settling the app) until the text shows; fails after the timeout. */
    fun waitFor(text: String, timeoutMillis: Long = 20_000) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown; screen: ${texts()}" }
            settle(1)
        }
    }

    /** Taps the element showing the text (or the control that holds it); a negative index counts from the end. */
    fun tap(text: String, index: Int = 0) {
        var node: SemanticsNode? = nodes().filter { text(it) == text }.let { it.getOrNull(if (index < 0) it.size + index else index) } ?: error("\"$text\" not shown; screen: ${texts()}")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun text(node: SemanticsNode): String? = node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    private fun nodes(): List<SemanticsNode> {
        val roots = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        return roots.flatMap { composeRoots(it) }.flatMap { flatten(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }
}
