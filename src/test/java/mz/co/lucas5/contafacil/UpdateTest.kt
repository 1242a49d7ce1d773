/*
 * Runs the update check end to end against a local portal process. The version it answers drives
 * the update dialog. The dialog's button downloads an APK, compares the download's signature with
 * the installed app's, and finally opens the package installer. Portal runs stubs/PortalStub.java
 * on the current JVM's java and queues its output lines, so a test can block until the app has
 * made a given request. The check answers from another thread, which is why dialog() and click()
 * sleep between looper idles.
 */
package mz.co.lucas5.contafacil

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ProgressBar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class UpdateTest : AppTest() {
    /** The portal stand-in, started as the README starts it; [waitFor] reads its log. */
    private class Portal(vararg args: String) : AutoCloseable {
        /**
         * The arguments go to the script unchanged. The second test varies them to get an equal
         * version, a blank URL and a body that is not JSON.
         */
        private val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalStub.java", *args)
            .redirectErrorStream(true).start()
        private val log = LinkedBlockingQueue<String>()

        init {
            // A reader thread copies the process output into log one line at a time.
            // redirectErrorStream folds error output into the same stream.
            thread { process.inputStream.bufferedReader().forEachLine { log.put(it) } }
            // Blocks until the portal prints its start line, so the app is not started before the
            // portal can answer.
            waitFor("Portal stand-in")
        }

        fun waitFor(prefix: String) {
            // Discards lines until one starts with prefix. If 30 s pass with no line, poll returns
            // null and the test fails naming the prefix. Lines consumed here are no longer
            // available to later waits.
            while (!(log.poll(30, TimeUnit.SECONDS) ?: error("the portal never logged $prefix")).startsWith(prefix)) continue
        }

        override fun close() {
            // Waiting after destroy ensures the process has ended before the next Portal starts.
            process.destroy()
            process.waitFor()
        }
    }

    private val apk = File.createTempFile("contafacil", ".apk").apply {
        // The 300,000 bytes count up and wrap every 256, giving the download content that the
        // final byte comparison can check.
        writeBytes(ByteArray(300_000) { it.toByte() })
        deleteOnExit()
    }

    /**
     * Builds a SigningInfo through Shadow and gives it cert as both its current and its past
     * signature.
     */
    private fun signedBy(cert: String) = Shadow.newInstanceOf(SigningInfo::class.java).also {
        shadowOf(it).setSignatures(arrayOf(Signature(cert)))
        shadowOf(it).setPastSigningCertificates(arrayOf(Signature(cert)))
    }

    /** The update dialog, once the check has had a second to answer. */
    private fun App.dialog(): AlertDialog? {
        // Ten rounds of a 100 ms sleep plus one looper step give the check's thread about a
        // second. The first dialog seen is returned.
        repeat(10) {
            Thread.sleep(100)
            idle()
            ShadowAlertDialog.getLatestAlertDialog()?.let { return it }
        }
        return null
    }

    private fun AlertDialog.shown() = App.shownTexts(window!!.decorView)

    /** Clicks the dialog's button and waits until it shows again, with [text]. */
    private fun App.click(dialog: AlertDialog, text: String) {
        // The dialog must show exactly one visible button; single fails on zero or on several.
        dialog.shown().filterIsInstance<Button>().single().performClick()
        // Polls up to 100 times, 50 ms apart, until that button reads text, for example Tentar
        // novamente after a rejected download.
        repeat(100) {
            idle()
            if (dialog.shown().filterIsInstance<Button>().singleOrNull()?.text == text) return
            Thread.sleep(50)
        }
        error("no button $text")
    }

    @Test
    fun aNewerVersionDownloadsAndOpensTheInstallerOnlyWhenSignedLikeTheApp() {
        Portal("2", "1.1", apk.path).use { portal ->
            val app = start()
            // The app starts with this portal offering 1.1. Waiting for the request keeps the
            // dialog lookup from starting before the check was made.
            portal.waitFor("GET /app/versao")
            val dialog = app.dialog()!!
            assertEquals(
                listOf("Nova versão disponível", "É necessário atualizar para a versão 1.1 para continuar a usar a app.", "Atualizar agora"),
                dialog.shown().map { it.text.toString() }
            )
            val pm = shadowOf(app.activity.packageManager)
            val pkg = app.activity.packageName
            // The installed app and the downloaded archive are signed with different certificates.
            // The button then reads Tentar novamente and the downloaded file is removed.
            pm.getInternalMutablePackageInfo(pkg).signingInfo = signedBy("c0ffee")
            val file = File(app.activity.getExternalFilesDir(null), "updates/contafacil-update.apk")
            pm.setPackageArchiveInfo(file.path, PackageInfo().apply { packageName = pkg; signingInfo = signedBy("0bad") })
            app.click(dialog, "Tentar novamente")
            assertFalse(file.exists())
            // With matching certificates, the same retry keeps the file and the button reads
            // Instalar.
            pm.setPackageArchiveInfo(file.path, PackageInfo().apply { packageName = pkg; signingInfo = signedBy("c0ffee") })
            app.click(dialog, "Instalar")
            // Progress ends at 100, and the file holds exactly the bytes the portal served.
            assertEquals(100, App.views(dialog.window!!.decorView).filterIsInstance<ProgressBar>().single().progress)
            assertArrayEquals(apk.readBytes(), file.readBytes())

            val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
            // Registers an installer activity for ACTION_INSTALL_PACKAGE on content URIs of the
            // APK type, so the app finds one to target.
            pm.addActivityIfNotPresent(installer)
            pm.addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_INSTALL_PACKAGE).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("content")
                addDataType("application/vnd.android.package-archive")
            })
            dialog.shown().filterIsInstance<Button>().single().performClick()
            // The app starts ACTION_VIEW aimed at that installer's package, with a URI from its
            // own fileprovider authority under updates.
            val install = shadowOf(app.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("com.android.packageinstaller", install.`package`)
            assertEquals(Uri.parse("content://$pkg.fileprovider/updates/contafacil-update.apk"), install.data)
            assertEquals("application/vnd.android.package-archive", install.type)

            // A dialog left by a destroyed activity does not keep the next one from showing.
            close()
            val again = start()
            // Waiting for the second query means the dialog looked for below comes from the new
            // activity's check.
            portal.waitFor("GET /app/versao")
            assertTrue(again.dialog().let { it != null && it !== dialog })
        }
    }

    @Test
    fun noDialogForAnEqualVersionABlankUrlOrABodyThatIsNotJson() {
        // Three portal setups, none of which may produce a dialog: equal version, no APK path, and
        // a first argument that is not a number.
        for (args in listOf(arrayOf("1", "1.0", apk.path), arrayOf("2", "1.1"), arrayOf("two", "1.1", apk.path))) {
            Portal(*args).use { portal ->
                val app = start()
                portal.waitFor("GET /app/versao")
                assertNull(app.dialog())
                // And again an hour later.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
                // Another query must arrive after an hour of looper time, or waitFor fails after
                // 30 s without output.
                portal.waitFor("GET /app/versao")
            }
        }
    }
}
