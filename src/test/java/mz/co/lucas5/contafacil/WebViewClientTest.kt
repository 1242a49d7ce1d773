/*
 * Exercises MainActivity's WebViewClient: which URLs leave the WebView, how PDFs and site
 * downloads are handed off, and what onPageFinished records. It also covers when load and HTTP
 * errors swap in the offline page, and how certificate errors and a dead renderer are handled.
 * Helpers register viewer activities, set network capabilities and read the offline page back from
 * the last loadDataWithBaseURL. Each test can then call the client directly and inspect what the
 * activity started or loaded.
 */
package mz.co.lucas5.contafacil

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

class WebViewClientTest : AppTest() {
    /**
     * Calls both shouldOverrideUrlLoading overloads, requires them to agree, and returns their
     * answer. When a URL leaves the WebView, this starts two activities.
     */
    private fun App.route(url: String) =
        client.shouldOverrideUrlLoading(web, request(url)).also { assertEquals(it, client.shouldOverrideUrlLoading(web, url)) }
    /**
     * Pops the next started activity, or null when none is left.
     */
    private fun App.opened() = shadowOf(activity).nextStartedActivity
    /**
     * Registers an activity that views URIs of scheme. With no scheme, it views https URIs of type
     * application/pdf instead.
     */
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
        // Phone, messaging-app and ad-click links open outside the WebView. Each is popped twice
        // because route calls both overloads.
        for (url in listOf("tel:+258840000000", "whatsapp://send?text=x", "https://googleads.g.doubleclick.net/aclk?a=1")) {
            assertTrue(app.route(url))
            assertEquals(Uri.parse(url), app.opened().data)
            assertEquals(Uri.parse(url), app.opened().data)
        }
        assertTrue(app.route("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fzxing.example;end"))
        assertEquals(Uri.parse("https://zxing.example"), app.opened().data)
        assertEquals(Uri.parse("https://zxing.example"), app.opened().data)
        // When the intent names a package, the started intent is aimed at that package.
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
        // This portal URL is enqueued with DownloadManager instead of being opened.
        assertTrue(app.client.shouldOverrideUrlLoading(app.web, "https://www.portal.example/faturas/fatura-7-pdf"))
        assertEquals(1, downloads.requestCount)
        // No PDF app: nothing opens.
        assertTrue(app.route("https://portal.example/docs/guia.pdf"))
        assertNull(app.opened())
        app.viewer("com.other.pdf")
        // The extension check ignores case and the query. With one unpreferred PDF viewer, a
        // chooser opens.
        assertTrue(app.client.shouldOverrideUrlLoading(app.web, "https://cdn.example/a.PDF?v=2"))
        assertEquals(Intent.ACTION_CHOOSER, app.opened().action)
        app.viewer("com.adobe.reader")
        // After the second viewer is registered, the intent goes straight to its package instead
        // of through a chooser.
        assertTrue(app.client.shouldOverrideUrlLoading(app.web, "https://cdn.example/a.pdf"))
        assertEquals("com.adobe.reader", app.opened().`package`)
        // None of the PDF links added a download request.
        assertEquals(1, downloads.requestCount)
    }

    /**
     * Reports a host-lookup error for a request, then idles so any offline page the client posts
     * is loaded.
     */
    private fun App.loadError(url: String, description: String = "net::ERR_INTERNET_DISCONNECTED", method: String = "GET", mainFrame: Boolean = true) {
        client.onReceivedError(web, request(url, method, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = description
        })
        idle()
    }
    private fun App.httpError(url: String, status: Int) {
        client.onReceivedHttpError(web, request(url), WebResourceResponse("text/html", "utf-8", status, "Erro", null, null))
        idle()
    }
    private fun App.network(internet: Boolean) {
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
    /**
     * Pairs the base URL with the quoted value assigned to __cfPendingUrl in the loaded HTML. It
     * is null if nothing was loaded with a base URL.
     */
    private fun App.offline() = shadowOf(web).lastLoadDataWithBaseURL?.let { it.baseUrl to it.data.substringAfter("__cfPendingUrl = \"").substringBefore('"') }

    @Test
    fun pageFinishedKeepsTheLastGoodUrlTheLoginStateAndInjectsScripts() {
        val app = start()
        val prefs = app.activity.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        // A dashboard page sets logged_in and evaluates a script that calls scrollIntoView.
        app.client.onPageFinished(app.web, "https://portal.example/dashboard/inicio")
        assertTrue(prefs.getBoolean("logged_in", false))
        assertTrue(shadowOf(app.web).lastEvaluatedJavascript.contains("scrollIntoView"))
        // A login page clears logged_in but is still kept as the last good URL, which becomes the
        // offline page's base.
        app.client.onPageFinished(app.web, "https://portal.example/login?next=/")
        assertFalse(prefs.getBoolean("logged_in", true))
        app.loadError("https://portal.example/faturas")
        assertEquals("https://portal.example/login?next=/" to "https://portal.example/faturas", app.offline())
    }

    @Test
    fun mainFrameLoadErrorShowsTheOfflinePage() {
        val app = start()
        // ERR_ABORTED, a subframe error and a failed PDF-download link each leave the offline page
        // unloaded.
        app.loadError("https://app.example/", "net::ERR_ABORTED")
        app.loadError("https://app.example/x.js", mainFrame = false)
        app.loadError("https://portal.example/faturas/3/pdf")
        assertNull(app.offline())
        // Before any real page: the offline page on the app's own URL.
        app.loadError("https://app.example/")
        // Before any page has finished, the base is the app URL without its trailing slash, and
        // the pending URL keeps the slash.
        assertEquals("https://app.example" to "https://app.example/", app.offline())
    }

    @Test
    fun afterARealPageAFailedLoginPostOnlyToastsAndOnly5xxOrNoNetworkShowOffline() {
        val app = start()
        app.network(internet = true)
        app.client.onPageFinished(app.web, "https://app.example/painel")
        // While online, a failed POST to the login page only toasts and loads no offline page.
        app.loadError("https://app.example/login", method = "POST")
        assertEquals("Sem internet — é preciso ligação para iniciar sessão.", ShadowToast.getTextOfLatestToast())
        // A 404 while online leaves the page alone. A 502 loads the offline page on the last good
        // URL with the failed one pending.
        app.httpError("https://app.example/nada", 404)
        assertNull(app.offline())
        app.httpError("https://app.example/relatorios", 502)
        assertEquals("https://app.example/painel" to "https://app.example/relatorios", app.offline())
        // Once the network lacks the internet capability, even a 404 loads the offline page.
        app.network(internet = false)
        app.httpError("https://app.example/nada", 404)
        assertEquals("https://app.example/painel" to "https://app.example/nada", app.offline())
    }

    @Test
    fun cancelsCertificateErrorsAndRecreatesTheActivityWhenTheRendererDies() {
        val app = start()
        var cancelled = false
        app.client.onReceivedSslError(app.web, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?))
        // The client answers a certificate error by calling the handler's cancel.
        assertTrue(cancelled)
        val activity = app.activity
        // After a crash the client returns true, detaches and destroys the WebView, and then the
        // activity is recreated.
        assertTrue(app.client.onRenderProcessGone(app.web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertNull(app.web.parent)
        assertTrue(shadowOf(app.web).wasDestroyCalled())
        // Robolectric recreates the activity only with frames running on their own.
        ShadowChoreographer.setPaused(false)
        app.idle()
        // The controller now holds a new activity instance.
        assertTrue(activity !== app.controller.get())
    }
}
