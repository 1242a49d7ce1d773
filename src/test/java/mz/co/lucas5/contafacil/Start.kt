package mz.co.lucas5.contafacil

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The app's start (README): MainActivity created, started, resumed and made visible as its host
 * would, the main looper run, then what the screen holds printed and the window saved as a PNG.
 * Not a test: surefire runs it only when named, with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The update check answers from its own thread.
        repeat(30) { if (ShadowDialog.getLatestDialog() == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        val decor = activity.window.decorView
        val web = App.views(decor).filterIsInstance<WebView>().single()
        println("WebView: ${shadowOf(web).lastLoadedUrl}")
        println("User agent: ${web.settings.userAgentString}")
        println("Splash shows: ${"ContaFácil" in App.texts(decor)}")
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            println("Dialog: ${App.shownTexts(d).joinToString(" | ") { it.text }}")
            canvas.translate((decor.width - d.width) / 2f, (decor.height - d.height) / 2f)
            d.draw(canvas)
        }
        File("target/contafacil.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/contafacil.png")
    }
}
