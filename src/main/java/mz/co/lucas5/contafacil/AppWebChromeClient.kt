/*
 * Bridges a WebView's browser-chrome callbacks to native Android UI. JavaScript alert and confirm
 * become AlertDialogs, fullscreen custom views are passed to enterFullScreen and exitFullScreen,
 * and file-chooser requests become a camera or ACTION_GET_CONTENT intent. The results of pickFiles
 * and requestCameraPermission arrive outside these methods. For that reason the pending chooser
 * callback and the camera output Uri are kept in the MutableState holders passed in, not in
 * locals.
 */
package mz.co.lucas5.contafacil

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

class AppWebChromeClient(
    private val activity: ComponentActivity?,
    private val context: Context,
    private val customViewState: MutableState<View?>,
    private val customViewCallbackState: MutableState<WebChromeClient.CustomViewCallback?>,
    private val requestCameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pickFiles: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val fileCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val cameraUriState: MutableState<Uri?>,
) : WebChromeClient() {

    /**
     * Returning true tells the WebView the dialog is handled here. The dialog cannot be cancelled,
     * so OK is the only way out, and it confirms the result so the page's alert() call returns.
     */
    override fun onJsAlert(view: WebView, urlStr: String, message: String, result: JsResult): Boolean {
        // The Activity is preferred as the dialog's context, and the plain context is used only
        // when activity is null.
        AlertDialog.Builder(activity ?: context)
            .setMessage(message.takeIf { it.isNotBlank() } ?: "")
            .setPositiveButton("OK") { _, _ -> result.confirm() }
            .setCancelable(false)
            .show()
        return true
    }

    /**
     * A confirm dismissed by back or outside tap is answered as cancelled.
     */
    override fun onJsConfirm(view: WebView, urlStr: String, message: String?, result: JsResult?): Boolean {
        // Every way out answers result: Sim confirms, so the page's confirm() returns true, while
        // Cancelar and the cancel listener make it return false.
        AlertDialog.Builder(activity ?: context)
            .setMessage(message ?: "")
            .setPositiveButton("Sim") { _, _ -> result?.confirm() }
            .setNegativeButton("Cancelar") { _, _ -> result?.cancel() }
            .setOnCancelListener { result?.cancel() }
            .show()
        return true
    }

    /**
     * The shared view and callback states go along with the view, so onHideCustomView can restore
     * the page through the same holders.
     */
    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        enterFullScreen(activity, customViewState, customViewCallbackState, view, callback)
    }

    override fun onHideCustomView() {
        exitFullScreen(activity, customViewState, customViewCallbackState)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A pending chooser callback must be answered before a new one replaces it.
        fileCallbackState.value?.onReceiveValue(null)
        // A null filePathCallback is stored as it is, which leaves no pending chooser.
        fileCallbackState.value = filePathCallback

        // Blank entries are dropped, so an accept list holding only blanks is treated as accepting
        // any type.
        val acceptTypes: List<String> = fileChooserParams?.acceptTypes
            ?.asList()
            ?.filter { it.isNotBlank() }
            ?: emptyList()

        // Capture counts only when params exist and request it; null params fall through to the
        // gallery path.
        val wantsCameraCapture = fileChooserParams?.isCaptureEnabled == true

        if (wantsCameraCapture) {
            // Without the camera permission it is requested first, and the camera intent is
            // launched from its answer.
            val cameraAllowed = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            if (!cameraAllowed) requestCameraPermission.launch(Manifest.permission.CAMERA)
            // The temp file is created in the cache dir before launch to give the camera a target.
            // Its content Uri, built with the authority packageName + ".fileprovider", is held
            // only in cameraUriState once this method returns.
            val photoFile = File.createTempFile("cfacil_", ".jpg", context.cacheDir)
            cameraUriState.value = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraUriState.value)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (cameraAllowed) pickFiles.launch(cameraIntent)
            // True is returned whether or not the camera intent was launched, so the WebView waits
            // for fileCallbackState to be answered.
            return true
        }

        val onlyImages = acceptTypes.isNotEmpty() && acceptTypes.all { it.startsWith("image/") }
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            when {
                onlyImages -> type = "image/*"
                acceptTypes.size == 1 -> type = acceptTypes.first()
                acceptTypes.size > 1 -> {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
                }
                else -> type = "*/*"
            }
            // Only a single file can be chosen.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }
        pickFiles.launch(galleryIntent)
        return true
    }
}
