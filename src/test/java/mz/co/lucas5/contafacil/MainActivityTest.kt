package mz.co.lucas5.contafacil

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    private fun App.splash() = "ContaFácil" in texts()
    private fun App.bars() = listOf(activity.window.statusBarColor, (activity.window.decorView.background as ColorDrawable).color)
    private fun App.lightIcons() = WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars

    @Test
    fun startsOnTheWebAppUnderThePurpleSplash() {
        val app = start()
        assertEquals(listOf(CF_ROXO, CF_ROXO), app.bars())
        assertFalse(app.lightIcons())
        assertEquals(listOf("ContaFácil", "Gestão simples para AG & SSA"), app.texts())
        assertEquals("https://app.example", shadowOf(app.web).lastLoadedUrl)
        assertTrue(app.web.settings.javaScriptEnabled && app.web.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals(WebView(app.activity).settings.userAgentString + " ContaFacilApp/1.0 CFAds/1", app.web.settings.userAgentString)
    }

    @Test
    fun splashClosesOnceTheFirstPageIsDrawnAndNotBefore1200Ms() {
        val app = start()
        app.client.onPageFinished(app.web, "https://app.example/")
        app.drawn.single().onComplete(0)
        app.idle(900)
        assertTrue(app.splash())
        app.idle(600)
        assertFalse(app.splash())
        assertEquals(listOf(Color.WHITE, Color.WHITE), app.bars())
        assertTrue(app.lightIcons())
    }

    @Test
    fun splashClosesAfter15sWhenNoPageIsDrawn() {
        val app = start()
        app.client.onPageFinished(app.web, "https://app.example/")
        app.idle(14_900)
        assertTrue(app.splash())
        app.idle(400)
        assertFalse(app.splash())
    }
}
