/*
 * Drives the WebView's download listener directly and checks what MainActivity hands to the
 * shadowed DownloadManager and which toast it shows. Each test starts an App through AppTest,
 * calls onDownloadStart, then reads the enqueued requests back from the shadow by index.
 */
package mz.co.lucas5.contafacil

import android.app.DownloadManager
import android.os.Looper
import android.util.Pair
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class DownloadTest : AppTest() {
    @Test
    fun enqueuesWithCookiesAndAFileNameAndIgnoresTheSameUrlWithin15s() {
        val app = start()
        val downloads = shadowOf(app.activity.getSystemService(DownloadManager::class.java))
        val url = "https://portal.example/faturas/12/pdf"
        CookieManager.getInstance().setCookie(url, "sessao=abc")
        val listener = shadowOf(app.web).downloadListener
        // The second call differs only by a fragment, and no request is added for it: within the
        // 15 s window it counts as the same URL.
        listener.onDownloadStart(url, "UA/1", null, "application/octet-stream", 10)
        listener.onDownloadStart("$url#p2", "UA/1", null, "application/octet-stream", 10)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        // With no Content-Disposition, the name takes the number from the path plus eight and six
        // digits. An octet-stream type on a /pdf path is enqueued as application/pdf.
        assertTrue(Regex("contafacil-12-\\d{8}_\\d{6}\\.pdf").matches(request.title))
        assertEquals("application/pdf", request.mimeType)
        // The headers carry the WebView's user agent and the cookie stored for the URL, in that
        // order.
        assertEquals(listOf(Pair("User-Agent", "UA/1"), Pair("Cookie", "sessao=abc")), request.requestHeaders)
        assertTrue(request.destination.path!!.endsWith("/Download/${request.title}"))
        assertEquals("A descarregar ${request.title} — acompanha nas notificações.", ShadowToast.getTextOfLatestToast())
        // Moving the main looper 15 s ends the window, so the same URL enqueues again. This time
        // the quoted filename from Content-Disposition becomes the title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        listener.onDownloadStart(url, "UA/1", "attachment; filename=\"fatura-12.pdf\"", "application/pdf", 10)
        assertEquals(2, downloads.requestCount)
        assertEquals("fatura-12.pdf", shadowOf(downloads.getRequest(1)).title)
        assertEquals(listOf(Pair("User-Agent", "UA/1"), Pair("Cookie", "sessao=abc")), shadowOf(downloads.getRequest(1)).requestHeaders)
        close()
        // Destroying the activity removes its download listener.
        assertNull(shadowOf(app.web).downloadListener)
    }

    @Test
    fun aDownloadThatFailsToStartToastsAndTheNextTapRetries() {
        val app = start()
        // An ftp URL fails to enqueue. The identical second call toasts again, so a failed start
        // does not open the 15 s window.
        repeat(2) { shadowOf(app.web).downloadListener.onDownloadStart("ftp://portal.example/a.pdf", "UA/1", null, null, 0) }
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Não foi possível descarregar o ficheiro. Tenta novamente.", ShadowToast.getTextOfLatestToast())
    }
}
