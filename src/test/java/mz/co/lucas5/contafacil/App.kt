package mz.co.lucas5.contafacil

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
        // FileProvider keeps the app's folders from its first use, and Robolectric gives each test new ones.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        ShadowChoreographer.setPaused(true)
        activity = controller.setup().get()
        idle()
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
    fun idle(ms: Long = 50) {
        for (t in 50..ms step 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Destroys the activity and lets its last frame run: a frame still pending when the test ends
     * would leave Compose's frame clock waiting in the next test.
     */
    fun close() {
        controller.pause().stop().destroy()
        idle(100)
    }

    fun texts() = texts(activity.window.decorView)

    companion object {
        /** The texts that Compose shows, from its semantics tree. */
        fun texts(decor: View): List<String> {
            val root = views(decor).filterIsInstance<RootForTest>().single()
            val out = mutableListOf<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                n.children.forEach(::walk)
            }
            walk(root.semanticsOwner.unmergedRootSemanticsNode)
            return out
        }

        /** The text views that show text, as a person sees them in a dialog. */
        fun shownTexts(v: View) = views(v).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }

        fun views(v: View): List<View> =
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    }
}

/** Base of the tests: each started App is closed after its test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val apps = mutableListOf<App>()

    fun start() = App().also { apps += it }

    @After
    fun close() {
        apps.forEach { it.close() }
        apps.clear()
    }
}

/** A request as the WebView hands it to its client. */
fun request(url: String, method: String = "GET", mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}
