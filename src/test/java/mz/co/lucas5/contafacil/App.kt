package mz.co.lucas5.contafacil

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * MainActivity started as its host starts it, with the frame clock under the test's hand: idle(ms)
 * moves it. The WebView's renderer is played by [drawn], the visual state callbacks that the app
 * posted, for the test to answer.
 */
class App {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity
    val web: WebView
    val drawn = mutableListOf<WebView.VisualStateCallback>()

    init {
        ShadowChoreographer.setPaused(true)
        activity = controller.setup().get()
        idle(50)
        web = views(activity.window.decorView).filterIsInstance<WebView>().single()
        val provider = ReflectionHelpers.getField<Any>(web, "mProvider")
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(
            provider.javaClass.classLoader, provider.javaClass.interfaces
        ) { _, m, args ->
            if (m.name == "insertVisualStateCallback") drawn += args[1] as WebView.VisualStateCallback
            else m.invoke(provider, *(args ?: emptyArray()))
        })
    }

    val client get() = shadowOf(web).webViewClient
    val chrome get() = shadowOf(web).webChromeClient

    /** Moves the clock in steps, so that each step draws a frame (animations need several). */
    fun idle(ms: Long = 0) {
        for (t in 0..ms step 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(50, ms - t)))
    }

    /**
     * Destroys the activity and lets its last frame run: a frame still pending when the test ends
     * would leave Compose's frame clock waiting in the next test.
     */
    fun close() {
        controller.pause().stop().destroy()
        idle(100)
    }

    /** The texts that Compose shows, from its semantics tree. */
    fun texts(): List<String> {
        val root = views(activity.window.decorView).filterIsInstance<RootForTest>().single()
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    companion object {
        fun views(v: View): List<View> =
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    }
}
