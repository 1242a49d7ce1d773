/*
 * Checks MainActivity's window and lifecycle behaviour: splash timing and bar colours, the
 * WebView's settings, the offer to remove an older package, back navigation, and pausing the
 * WebView and flushing cookies. Each test starts an App whose frame clock is paused. idle(ms)
 * alone moves time, so the tests can pin when the splash closes. The renderer's answer comes from
 * the test calling the callbacks collected in drawn.
 */
package mz.co.lucas5.contafacil

import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebView
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.util.ReflectionHelpers

class MainActivityTest : AppTest() {
    /**
     * The splash counts as showing while its title is among the texts Compose exposes.
     */
    private fun App.splash() = "ContaFácil" in texts()
    /**
     * Status bar colour, then the decor view's background colour. The cast requires that
     * background to be a plain ColorDrawable.
     */
    private fun App.bars() = listOf(activity.window.statusBarColor, (activity.window.decorView.background as ColorDrawable).color)
    /**
     * Reads isAppearanceLightStatusBars, which is true when the status bar is styled for a light
     * background.
     */
    private fun App.lightIcons() = WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars

    @Test
    fun startsOnTheWebAppUnderThePurpleSplash() {
        val app = start()
        // While the splash shows, both colours are CF_ROXO and the status bar is not in light
        // appearance.
        assertEquals(listOf(CF_ROXO, CF_ROXO), app.bars())
        assertFalse(app.lightIcons())
        assertEquals(listOf("ContaFácil", "Gestão simples para AG & SSA"), app.texts())
        assertEquals("https://app.example", shadowOf(app.web).lastLoadedUrl)
        assertTrue(app.web.settings.javaScriptEnabled && app.web.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        // The user agent is a fresh WebView's default with two tokens appended after one space.
        assertEquals(WebView(app.activity).settings.userAgentString + " ContaFacilApp/1.0 CFAds/1", app.web.settings.userAgentString)
    }

    @Test
    fun splashClosesOnceTheFirstPageIsDrawnAndNotBefore1200Ms() {
        val app = start()
        app.client.onPageFinished(app.web, "https://app.example/")
        // The page has finished and its draw callback is answered. Only the minimum splash time is
        // left to run.
        app.drawn.single().onComplete(0)
        // App's start already idled 50 ms, so this check is at 950 ms and the splash is still up.
        // After the next 600 ms, at 1550 ms, it has gone.
        app.idle(900)
        assertTrue(app.splash())
        app.idle(600)
        assertFalse(app.splash())
        // Once the splash has gone, both bars turn white and the status bar switches to light
        // appearance.
        assertEquals(listOf(Color.WHITE, Color.WHITE), app.bars())
        assertTrue(app.lightIcons())
    }

    @Test
    fun splashClosesAfter15sWhenNoPageIsDrawn() {
        val app = start()
        app.client.onPageFinished(app.web, "https://app.example/")
        // No draw callback is answered, so the splash is still up at 14,950 ms and is closed by
        // the timeout at 15,350 ms.
        app.idle(14_900)
        assertTrue(app.splash())
        app.idle(400)
        assertFalse(app.splash())
    }

    @Test
    fun offersToRemoveTheOldPackage() {
        // Without the older package installed, starting shows no dialog.
        assertNull(start().let { ShadowAlertDialog.getLatestAlertDialog() })
        // Installing a package with this name makes every following start offer to remove it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.example.contafacil" })
        val app = start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Remover a versão antiga", shadowOf(dialog).title)
        // The positive button starts ACTION_DELETE on that package's package: URI.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        val delete = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals(Uri.parse("package:com.example.contafacil"), delete.data)
        val again = start()
        // The negative button, labelled Agora não, only dismisses the dialog and starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().apply { assertEquals("Agora não", getButton(AlertDialog.BUTTON_NEGATIVE).text) }
            .getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        again.idle()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(shadowOf(again.activity).nextStartedActivity)
    }

    @Test
    fun backGoesBackInTheWebViewOrFinishes() {
        val app = start()
        // While the WebView can go back, back calls goBack and the activity keeps running.
        shadowOf(app.web).setCanGoBack(true)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(app.web).goBackInvocations)
        assertFalse(app.activity.isFinishing)
        // With no history, back finishes the activity and goBack is not called a second time.
        shadowOf(app.web).setCanGoBack(false)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(app.web).goBackInvocations)
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun pausesAndResumesTheWebViewAndFlushesCookies() {
        var flushes = 0
        // Installs a cookie manager whose flush only counts, so the number of flushes can be
        // asserted.
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", object : RoboCookieManager() {
            override fun flush() { flushes++ }
        })
        val app = start()
        // Pausing the activity pauses the WebView and flushes cookies once.
        app.controller.pause()
        assertTrue(shadowOf(app.web).wasOnPauseCalled())
        assertEquals(1, flushes)
        app.controller.resume()
        assertTrue(shadowOf(app.web).wasOnResumeCalled())
        // A running-low memory trim flushes cookies as well, which makes the second flush.
        app.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(2, flushes)
    }
}
