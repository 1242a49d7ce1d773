package mz.co.lucas5.contafacil

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebViewClientTest : AppTest() {
    private fun App.route(url: String) =
        client.shouldOverrideUrlLoading(web, request(url)).also { assertEquals(it, client.shouldOverrideUrlLoading(web, url)) }
    private fun App.opened() = shadowOf(activity).nextStartedActivity
    private fun App.viewer(pkg: String, scheme: String? = null) {
        val component = ComponentName(pkg, "$pkg.View")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme ?: "https")
            if (scheme == null) addDataType("application/pdf")
        })
    }

    @Test
    fun routesLinksOutsideOrKeepsThemInTheWebView() {
        val app = start()
        assertFalse(app.route("https://app.example/faturas"))
        assertNull(app.opened())
        for (url in listOf("tel:+258840000000", "whatsapp://send?text=x", "https://googleads.g.doubleclick.net/aclk?a=1")) {
            assertTrue(app.route(url))
            assertEquals(Uri.parse(url), app.opened().data)
            assertEquals(Uri.parse(url), app.opened().data)
        }
        assertTrue(app.route("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fzxing.example;end"))
        assertEquals(Uri.parse("https://zxing.example"), app.opened().data)
        assertEquals(Uri.parse("https://zxing.example"), app.opened().data)
        assertTrue(app.route("intent://scan/#Intent;scheme=zxing;package=com.zxing;end"))
        assertEquals("com.zxing", app.opened().`package`)
        assertEquals("com.zxing", app.opened().`package`)
        // An app that isn't installed: its store page.
        shadowOf(app.activity.application).checkActivities(true)
        app.viewer("com.android.vending", "market")
        assertTrue(app.client.shouldOverrideUrlLoading(app.web, "intent://scan/#Intent;scheme=zxing;package=com.zxing;end"))
        assertEquals(Uri.parse("market://details?id=com.zxing"), app.opened().data)
    }

    @Test
    fun sendsSiteDownloadsToDownloadManagerAndPdfsToAPdfApp() {
        val app = start()
        val downloads = shadowOf(app.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertTrue(app.client.shouldOverrideUrlLoading(app.web, "https://www.portal.example/faturas/fatura-7-pdf"))
        assertEquals(1, downloads.requestCount)
        // No PDF app: nothing opens.
        assertTrue(app.route("https://portal.example/docs/guia.pdf"))
        assertNull(app.opened())
        app.viewer("com.other.pdf")
        assertTrue(app.client.shouldOverrideUrlLoading(app.web, "https://cdn.example/a.PDF?v=2"))
        assertEquals(Intent.ACTION_CHOOSER, app.opened().action)
        app.viewer("com.adobe.reader")
        assertTrue(app.client.shouldOverrideUrlLoading(app.web, "https://cdn.example/a.pdf"))
        assertEquals("com.adobe.reader", app.opened().`package`)
        assertEquals(1, downloads.requestCount)
    }

    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = description
    }
    private fun App.offline() = shadowOf(web).lastLoadDataWithBaseURL?.let { it.baseUrl to it.data.substringAfter("__cfPendingUrl = \"").substringBefore('"') }

    @Test
    fun pageFinishedKeepsTheLastGoodUrlTheLoginStateAndInjectsScripts() {
        val app = start()
        val prefs = app.activity.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        app.client.onPageFinished(app.web, "https://portal.example/dashboard/inicio")
        assertTrue(prefs.getBoolean("logged_in", false))
        assertTrue(shadowOf(app.web).lastEvaluatedJavascript.contains("scrollIntoView"))
        app.client.onPageFinished(app.web, "https://portal.example/login?next=/")
        assertFalse(prefs.getBoolean("logged_in", true))
        app.client.onReceivedError(app.web, request("https://portal.example/faturas"), error("net::ERR_NAME_NOT_RESOLVED"))
        app.idle()
        assertEquals("https://portal.example/login?next=/" to "https://portal.example/faturas", app.offline())
    }

    @Test
    fun mainFrameLoadErrorShowsTheOfflinePage() {
        val app = start()
        app.client.onReceivedError(app.web, request("https://app.example/"), error("net::ERR_ABORTED"))
        app.client.onReceivedError(app.web, request("https://app.example/x.js", mainFrame = false), error("net::ERR_FAILED"))
        app.client.onReceivedError(app.web, request("https://portal.example/faturas/3/pdf"), error("net::ERR_FAILED"))
        app.idle()
        assertNull(app.offline())
        // Before any real page: the offline page on the app's own URL.
        app.client.onReceivedError(app.web, request("https://app.example/"), error("net::ERR_INTERNET_DISCONNECTED"))
        app.idle()
        assertEquals("https://app.example" to "https://app.example/", app.offline())
    }
}
