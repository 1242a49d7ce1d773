package mz.co.lucas5.contafacil

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, clears the WebView's download listener.
 */
class WebViewDisposableEffect(
    private val webView: WebView
) : DisposableEffectResult {

    override fun dispose() {
        webView.setDownloadListener(null)
    }
}
