/*
 * Drives MainActivity's WebChromeClient directly: JavaScript alert and confirm dialogs, fullscreen
 * custom views, and file choosing with and without the camera. Answers are given by clicking the
 * latest AlertDialog or through the shadow activity's receiveResult. Every outcome is appended to
 * answers, whether a dialog message, a JsResult value or the URIs handed to the page. A single
 * assertEquals then checks both the values and their order.
 */
package mz.co.lucas5.contafacil

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class WebChromeClientTest : AppTest() {
    /**
     * Messages, results and callback values in the order they arrive. JUnit makes a new test
     * instance per test, so each test starts with an empty list.
     */
    private val answers = mutableListOf<Any?>()

    /**
     * Logs the latest dialog's message, clicks button, then idles so the click's handlers run
     * before the next step.
     */
    private fun App.answer(button: Int) = ShadowAlertDialog.getLatestAlertDialog().run {
        answers += shadowOf(this).message
        getButton(button).performClick()
        idle()
    }

    @Test
    fun alertConfirmsAndConfirmAnswersSimOrCancelar() {
        val app = start()
        // Each new JsResult logs its result when it is confirmed.
        val result = { JsResult { answers += it.result } }
        app.chrome.onJsAlert(app.web, "https://app.example", "Guardado", result())
        app.answer(AlertDialog.BUTTON_POSITIVE)
        app.chrome.onJsConfirm(app.web, "https://app.example", "Apagar?", result())
        app.answer(AlertDialog.BUTTON_POSITIVE)
        val cancelled = result()
        app.chrome.onJsConfirm(app.web, "https://app.example", "Apagar?", cancelled)
        app.answer(AlertDialog.BUTTON_NEGATIVE)
        // An alert's OK logs its message then true, and a confirm's positive button does the same.
        // The negative button logs only the message, since the cancelled result reports nothing.
        assertEquals(listOf("Guardado", true, "Apagar?", true, "Apagar?"), answers)
        assertTrue(shadowOf(cancelled).wasCancelled())
        // Back dismisses a confirm as cancelled.
        val dismissed = result()
        app.chrome.onJsConfirm(app.web, "https://app.example", "Sair?", dismissed)
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed()
        app.idle()
        assertTrue(shadowOf(dismissed).wasCancelled())
        // The confirm dialog's negative button is labelled Cancelar.
        assertEquals("Cancelar", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test
    fun fullscreenVideoCoversTheWindowUntilHidden() {
        val app = start()
        val decor = app.activity.window.decorView
        // Fullscreen is read from the FLAG_FULLSCREEN bit of the window's attributes.
        val fullscreen = { (app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 }
        val first = View(app.activity)
        val second = View(app.activity)
        app.chrome.onShowCustomView(first) { answers += "first hidden" }
        // The first view is attached straight to the decor view and the window goes fullscreen.
        assertTrue(first.parent === decor && fullscreen())
        // Showing a second view while the first is up runs the first one's hide callback before
        // the second is attached.
        app.chrome.onShowCustomView(second) { answers.add(listOf(second.parent, fullscreen())) }
        assertEquals(listOf("first hidden"), answers)
        assertTrue(second.parent === decor)
        app.chrome.onHideCustomView()
        // Hiding runs the second callback only after its view has been detached and fullscreen
        // cleared, so it logs a null parent and false.
        assertEquals(listOf("first hidden", listOf(null, false)), answers)
    }

    /**
     * FileChooserParams in open mode where only the accept types and the capture flag vary.
     */
    private class Params(val types: Array<String>, val capture: Boolean = false) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test
    fun fileChooserPicksByAcceptTypesAndHandsTheResultToThePage() {
        val app = start()
        val activity = shadowOf(app.activity)
        // Logs what the page receives; null means no file was chosen.
        val page = ValueCallback<Array<Uri>?> { answers += it?.toList() }
        val choose = { types: Array<String> ->
            assertTrue(app.chrome.onShowFileChooser(app.web, page, Params(types)))
            activity.nextStartedActivityForResult.intent
        }
        assertEquals("image/*", choose(arrayOf("image/png", "image/jpeg")).type)
        assertEquals("application/pdf", choose(arrayOf("application/pdf", " ")).type)
        // The pending chooser is answered before the next one opens.
        assertEquals(listOf(null), answers)
        val several = choose(arrayOf("application/pdf", "image/png"))
        assertEquals("*/*", several.type)
        assertArrayEquals(arrayOf("application/pdf", "image/png"), several.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val any = choose(emptyArray())
        // With no types, the chooser is ACTION_GET_CONTENT for any file.
        assertEquals(Intent.ACTION_GET_CONTENT, any.action)
        assertEquals("*/*", any.type)
        answers.clear()
        val a = Uri.parse("content://docs/a")
        val b = Uri.parse("content://docs/b")
        // A result whose clip holds two URIs answers the pending chooser with both, in clip order.
        activity.receiveResult(any, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        // A single data URI answers with one. A cancelled chooser answers null.
        choose(emptyArray()).let { activity.receiveResult(it, Activity.RESULT_OK, Intent().setData(a)) }
        choose(emptyArray()).let { activity.receiveResult(it, Activity.RESULT_CANCELED, null) }
        // Idling lets the results delivered through the activity reach the page callbacks before
        // the log is checked.
        app.idle()
        assertEquals(listOf(listOf(a, b), listOf(a), null), answers)
    }

    @Test
    fun captureWaitsForTheCameraPermissionAndReturnsItsPhoto() {
        val app = start()
        val activity = shadowOf(app.activity)
        val capture = { assertTrue(app.chrome.onShowFileChooser(app.web, { answers += it?.toList() }, Params(arrayOf("image/*"), capture = true))) }
        val answerPermission = { grant: Int ->
            assertArrayEquals(arrayOf(android.Manifest.permission.CAMERA), activity.lastRequestedPermission.requestedPermissions)
            // The camera waits for the answer, which comes back as the permission screen's result.
            val started = generateSequence { activity.nextStartedActivityForResult?.intent }.toList()
            assertEquals(listOf(PackageManager.ACTION_REQUEST_PERMISSIONS), started.map { it.action })
            activity.receiveResult(started[0], Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(android.Manifest.permission.CAMERA))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(grant)))
        }
        capture()
        // A denied permission answers the chooser with null and opens no camera.
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(listOf(null), answers)
        capture()
        // The grant is also set on the application, so the permission check after the answer sees
        // it.
        shadowOf(app.activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        answerPermission(PackageManager.PERMISSION_GRANTED)
        val camera = activity.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The photo URI handed to the camera is from the app's own fileprovider authority.
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("mz.co.lucas5.contafacil.fileprovider", photo.authority)
        // RESULT_OK with no data still returns the URI the app chose for the photo.
        activity.receiveResult(camera, Activity.RESULT_OK, null)
        app.idle()
        assertEquals(listOf(null, listOf(photo)), answers)
        // Once granted, the camera opens at once.
        capture()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, activity.nextStartedActivityForResult.intent.action)
    }
}
