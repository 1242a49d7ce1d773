// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain stand-in (an ad
// service is not rebuilt) with only the call that the app makes. It takes every WebView.
package com.google.android.gms.ads

import android.webkit.WebView

object MobileAds {
    @JvmStatic
    fun registerWebView(webView: WebView) {
    }
}
