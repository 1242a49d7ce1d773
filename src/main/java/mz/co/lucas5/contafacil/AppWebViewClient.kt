/*
 * Steers a WebView's navigation and loading. Special schemes, site downloads, PDF links and ad
 * clicks are sent out of the WebView, main-frame failures swap in an offline HTML page, and
 * finished pages fire the ready callback, update the login state and inject two scripts. Shared
 * Compose states hold the last requested URL, the last URL that really finished, whether any real
 * page has loaded and whether the offline page is showing. The error callbacks read these states
 * to choose the offline page's base URL and target, and onPageFinished clears the offline flag
 * when that page itself finishes. A crashed renderer tears down the WebView and recreates the
 * activity.
 */
package mz.co.lucas5.contafacil

import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

class AppWebViewClient(
    private val context: Context,
    private val webView: WebView,
    private val lastRequestedUrlState: MutableState<String>,
    private val onPrimeiraPaginaPronta: () -> Unit,
    private val showingOfflineFallbackState: MutableState<Boolean>,
    private val lastGoodUrlState: MutableState<String>,
    private val hasRealPageLoadedState: MutableState<Boolean>,
    private val fallbackUrl: String,
    private val mainHandler: Handler,
    private val activity: ComponentActivity?,
) : WebViewClient() {

    /**
     * Matching is case-insensitive on the trimmed string, and the first matching branch wins; true
     * means the WebView must not load the URL. For example, "  TEL:123" passes "TEL:123" to
     * openExternal.
     */
    private fun handleSchemesAndPdf(urlStr: String): Boolean {
        val trimmed = urlStr.trim()
        return when {
            // The result of tryHandleIntentScheme is returned as it stands, so it decides whether
            // the WebView still loads the URL.
            trimmed.startsWith("intent://", true) -> tryHandleIntentScheme(context, trimmed)
            trimmed.startsWith("tel:", true) ||
                trimmed.startsWith("mailto:", true) ||
                trimmed.startsWith("sms:", true) ||
                trimmed.startsWith("whatsapp:", true) ||
                trimmed.startsWith("tg:", true) ||
                trimmed.startsWith("market:", true) -> {
                openExternal(context, Uri.parse(trimmed))
                true
            }
            // This check comes before isPdfUrl, so a URL matching both is downloaded, not opened.
            isDownloadDoSite(trimmed) -> {
                iniciarDownload(context, trimmed, webView.settings.userAgentString, null, "application/pdf")
                true
            }
            isPdfUrl(trimmed) -> {
                openPdfWithDedicatedApps(context, Uri.parse(trimmed))
                true
            }
            isCliqueAnuncio(trimmed) -> {
                openExternal(context, Uri.parse(trimmed))
                true
            }
            else -> false
        }
    }

    /**
     * Both overloads record the URL before deciding, so the offline handlers can fall back to it
     * when a request has no URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val urlStr = request.url.toString()
        lastRequestedUrlState.value = urlStr
        return handleSchemesAndPdf(urlStr)
    }

    /**
     * This String overload is the one older WebView versions call.
     */
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, urlStr: String): Boolean {
        lastRequestedUrlState.value = urlStr
        return handleSchemesAndPdf(urlStr)
    }

    // PDF responses are handed to an external viewer and replaced by an empty body.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Any exception is swallowed and null is returned, which lets the request proceed
        // normally.
        return runCatching {
            val res = super.shouldInterceptRequest(view, request)
            val mime = res?.mimeType?.lowercase()
            if (mime == "application/pdf") {
                openPdfWithDedicatedApps(context, request.url)
                // The replacement has a null body, so the WebView shows nothing for the PDF.
                WebResourceResponse("text/plain", "utf-8", null)
            } else res
        }.getOrNull()
    }

    override fun onPageFinished(view: WebView?, finishedUrl: String?) {
        // Blank URLs and about:blank neither fire the ready callback nor touch the URL or login
        // state, but the scripts below still run.
        if (!finishedUrl.isNullOrBlank() && finishedUrl != "about:blank") {
            if (view != null) {
                // With request id 0, onComplete fires once the current content is ready to draw,
                // so the ready callback waits for paint, not just for the end of the load.
                view.postVisualStateCallback(
                    0,
                    object : WebView.VisualStateCallback() {
                        override fun onComplete(requestId: Long) {
                            onPrimeiraPaginaPronta()
                        }
                    }
                )
            } else {
                // Without a view, the ready callback fires at once.
                onPrimeiraPaginaPronta()
            }
            // The offline page itself finishing only clears the flag; it is not a real page.
            if (showingOfflineFallbackState.value) {
                showingOfflineFallbackState.value = false
            } else {
                // Only real pages become the base URL used for a later offline page.
                lastGoodUrlState.value = finishedUrl
                hasRealPageLoadedState.value = true
                // A path starting with /login marks the user logged out and one starting with
                // /dashboard marks them logged in; any other path, or a null path, leaves the
                // stored state alone.
                val path = caminhoNoSite(finishedUrl)
                if (path?.startsWith("/login") == true) setLoggedIn(context, false)
                else if (path?.startsWith("/dashboard") == true) setLoggedIn(context, true)
            }
        }
        // The window flag installs the listeners once per document, while the height fix runs on
        // every finish. It sets --app-vh to one percent of the visible height and pins html and
        // body min-height to that height; for example, a 640px visual viewport gives 6.4px. After
        // an orientation change the fix waits 250 ms.
        view?.evaluateJavascript(
            """
(function() {
  try {
    if (!window.__cfViewportFixInstalled) {
      window.__cfViewportFixInstalled = true;

      var fixViewportHeight = function() {
        var vv = window.visualViewport;
        var visibleH = (vv && vv.height) ? vv.height : window.innerHeight;
        var h = visibleH + 'px';
        document.documentElement.style.setProperty('--app-vh', (visibleH * 0.01) + 'px');
        document.documentElement.style.minHeight = h;
        if (document.body) document.body.style.minHeight = h;
      };

      window.addEventListener('resize', fixViewportHeight);
      window.addEventListener('orientationchange', function() {
        setTimeout(fixViewportHeight, 250);
      });

      if (window.visualViewport) {
        window.visualViewport.addEventListener('resize', fixViewportHeight);
        window.visualViewport.addEventListener('scroll', fixViewportHeight);
      }

      window.__cfFixViewportHeight = fixViewportHeight;
    }

    window.__cfFixViewportHeight && window.__cfFixViewportHeight();
  } catch(e) {}
})();
            """.trimIndent(),
            null
        )
        // Only fields already in the document get the focus listener. Each focus scrolls the field
        // to the centre after 300 ms and falls back to plain scrollIntoView(true) if the options
        // form throws.
        view?.evaluateJavascript(
            """
(function() {
  try {
    var els = document.querySelectorAll('input, textarea, select');
    els.forEach(function(el) {
      el.addEventListener('focus', function() {
        setTimeout(function() {
          try { el.scrollIntoView({behavior:'smooth', block:'center'}); }
          catch(e) { el.scrollIntoView(true); }
        }, 300);
      });
    });
  } catch(e) {}
})();
            """.trimIndent(), null
        )
    }

    /**
     * Used before any real page has loaded. The offline page's target falls back from the request
     * URL to the last requested URL to fallbackUrl, and its base URL is the last good URL or
     * fallbackUrl.
     */
    private fun handleOfflineNavigationFailure(view: WebView, request: WebResourceRequest) {
        view.stopLoading()
        showingOfflineFallbackState.value = true
        val attemptedUrl = request.url?.toString().orEmpty().ifBlank {
            lastRequestedUrlState.value.ifBlank { fallbackUrl }
        }
        val baseTarget = if (lastGoodUrlState.value.isNotBlank()) lastGoodUrlState.value else fallbackUrl
        // Posting makes the load run after the current callback returns, once stopLoading has
        // taken effect.
        mainHandler.post {
            view.loadDataWithBaseURL(baseTarget, offlineHtml(attemptedUrl), "text/html", "utf-8", null)
        }
    }

    /**
     * Used once a real page has loaded. A POST to the /login path only stops loading and shows a
     * toast, leaving the current page and the offline flag untouched; any other request gets the
     * offline page the same way as above.
     */
    private fun handleOfflineNavigationOnGoodPage(view: WebView, request: WebResourceRequest) {
        val attemptedUrl = request.url?.toString().orEmpty()
        val isLoginPost = request.method?.equals("POST", ignoreCase = true) == true &&
            request.url?.path == "/login"
        if (isLoginPost) {
            view.stopLoading()
            mainHandler.post {
                Toast.makeText(context, "Sem internet — é preciso ligação para iniciar sessão.", Toast.LENGTH_LONG).show()
            }
            return
        }
        view.stopLoading()
        showingOfflineFallbackState.value = true
        val backTarget = attemptedUrl.ifBlank {
            lastRequestedUrlState.value.ifBlank { fallbackUrl }
        }
        val baseTarget = if (lastGoodUrlState.value.isNotBlank()) lastGoodUrlState.value else fallbackUrl
        mainHandler.post {
            view.loadDataWithBaseURL(baseTarget, offlineHtml(backTarget), "text/html", "utf-8", null)
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame failures count. Subresource errors, ERR_ABORTED descriptions and site
        // downloads are ignored, and which offline handler runs depends on whether a real page has
        // loaded.
        if (!request.isForMainFrame) return
        if (error.description?.toString()?.contains("ERR_ABORTED", ignoreCase = true) == true) return
        if (isDownloadDoSite(request.url?.toString())) return
        if (!hasRealPageLoadedState.value) handleOfflineNavigationFailure(view, request)
        else handleOfflineNavigationOnGoodPage(view, request)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (!request.isForMainFrame) return
        if (isDownloadDoSite(request.url?.toString())) return
        // An HTTP error switches to the offline page only when there is no connection or the
        // status is 500 or above. For example, a 404 with the network up is shown as the server
        // sent it, while a 503 always diverts.
        val noNet = !hasInternet(context)
        val serverDown = errorResponse.statusCode >= 500
        if (noNet || serverDown) {
            if (!hasRealPageLoadedState.value) handleOfflineNavigationFailure(view, request)
            else handleOfflineNavigationOnGoodPage(view, request)
        }
    }

    // Pages with certificate errors are never loaded.
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        handler.cancel()
    }

    /**
     * The dead WebView is detached and destroyed before the activity is recreated. Returning true
     * tells the system the crash was handled, so the app process is not killed.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
        activity?.recreate()
        return true
    }
}
