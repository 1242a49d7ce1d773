/*
 * Shows the app's single screen: a WebView that loads the site, covered by a splash overlay until
 * the first page reports ready, plus the helpers the WebView clients use for links, PDFs,
 * downloads, the offline page and full-screen video. MainActivity prepares the window and composes
 * WebViewScreen, which builds one remembered WebView and wires AppWebViewClient and
 * AppWebChromeClient to shared Compose state: the last requested and last good URLs, the
 * file-chooser callback, the pending camera URI and the custom view. In parallel it polls a
 * version endpoint on start and then every hour. When a newer version is found, a dialog that
 * cannot be cancelled downloads the APK on a worker thread, checks its package name and signing
 * certificates, and then opens the package installer. Top-level mutable variables (the open update
 * dialog, the last download key and its time) are shared by every call in the process.
 */
package mz.co.lucas5.contafacil

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.google.android.gms.ads.MobileAds

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

import mz.co.lucas5.contafacil.ui.theme.ContaFacilTheme


import org.json.JSONObject


/**
 * Single activity. It sets up the window, composes the WebView screen with the splash on top, and
 * flushes WebView cookies when it pauses or trims memory.
 */
class MainActivity : ComponentActivity() {

    /**
     * The window is configured before setContent, so the first frame already has the purple status
     * bar. The composed tree then hides the splash once the page is ready and the minimum time has
     * passed, or when the maximum timeout fires, whichever comes first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Status bar roxa com icones claros
        window.statusBarColor = CF_ROXO
        // false means light status-bar icons, which stay readable on the purple splash.
        // sairDaSplash later flips this to dark icons.
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightStatusBars = false

        // Configura o comportamento do teclado - mantem o layout visivel
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )

        // All splash state lives in this composition. Only the WebViewScreen callback and the two
        // timers below change it.
        setContent {
            // Relogio MONOTONICO (nao depende das definicoes de data/hora;
            // System.currentTimeMillis() nao e fiavel).
            val splashDesde = remember { SystemClock.uptimeMillis() }

            // Splash visivel ate' a pagina da app ficar pronta + tempo minimo (evita flash)
            var splashVisivel by remember { mutableStateOf(true) }
            // Set true by WebViewScreen's onFirstPageLoaded callback. It never goes back to false,
            // so the effect keyed on it does its work at most once.
            var paginaPronta by remember { mutableStateOf(false) }

            // Seguranca: nunca deixar o utilizador preso na splash
            LaunchedEffect(Unit) {
                // Upper bound. After SPLASH_MAX_MS (15,000 ms) the splash goes whether or not the
                // page ever loaded, for example when the device is offline.
                delay(SPLASH_MAX_MS)
                splashVisivel = false
            }
            // Pagina pronta -> garante que a splash foi visivel pelo menos 1200 ms
            // (tempo monotonico, nao o tempo de relogio de parede)
            LaunchedEffect(paginaPronta) {
                if (paginaPronta) {
                    // Example: the page is ready 400 ms after splashDesde, so restante = 1200 −
                    // 400 = 800 ms of extra wait. If it is ready after 2,000 ms, restante is −800,
                    // which is coerced to 0, and the splash hides at once.
                    val restante = SPLASH_MIN_MS - (SystemClock.uptimeMillis() - splashDesde)
                    delay(restante.coerceAtLeast(0))
                    // Either this effect or the timeout may set false. Setting it a second time
                    // changes nothing, because the value only ever moves from true to false.
                    splashVisivel = false
                }
            }
            // Assim que a splash sai, recolore as barras e retira o fundo roxo
            LaunchedEffect(splashVisivel) {
                // The effect is keyed on splashVisivel, so it runs once with true (and does
                // nothing) and again when the value turns false. That second run is the only time
                // the window colours change.
                if (!splashVisivel) sairDaSplash()
            }

            ContaFacilTheme {
                Box(modifier = Modifier.fillMaxSize()) {
                    // With the window drawn edge-to-edge, the Scaffold's innerPadding and
                    // imePadding keep the WebView clear of the system bars and the keyboard. The
                    // splash layer is a later sibling in the Box, so it is drawn above the page.
                    Scaffold(
                        modifier = Modifier.fillMaxSize(),
                        containerColor = Color.White
                    ) { innerPadding ->
                        WebViewScreen(
                            url = "https://app.example",
                            onFirstPageLoaded = { paginaPronta = true },
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(innerPadding)
                                .imePadding() // garante espaco para o teclado
                        )
                    }

                    // Camada de splash por cima da pagina (enquanto carrega)
                    AnimatedVisibility(
                        visible = splashVisivel,
                        exit = fadeOut(animationSpec = tween(SPLASH_FADE_MS)),
                        content = { SplashOverlay() }
                    )
                }
            }
        }
    }

    /**
     * Apos a splash: troca o fundo roxo da janela por branco e inverte o significado dos icones da
     * barra de estado (passam a ser escuros) para ficarem visiveis sobre o conteudo branco.
     */
    private fun sairDaSplash() {
        // The window background sits behind the splash and the bars. Replacing it with white after
        // the fade stops purple from showing around the white page.
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.WHITE))
        window.statusBarColor = android.graphics.Color.WHITE
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    // Flush dos cookies ao pausar
    override fun onPause() {
        super.onPause()
        // Writes the in-memory cookie store to disk, so the site session survives if the process
        // is killed while the app is in the background.
        CookieManager.getInstance().flush()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Flushes again on memory pressure, because the process may be killed soon after this
        // callback.
        CookieManager.getInstance().flush()
    }
}

// ===== Constantes =====
private const val SITE_HOST = "portal.example"
/**
 * checkForUpdate fetches this URL and reads version_code, version_name and url from its JSON body.
 */
private const val VERSAO_URL = "https://portal.example/app/versao"
/**
 * Package of the earlier app. pacoteAntigoInstalado looks it up, and pedirRemocaoPacoteAntigo
 * offers to uninstall it.
 */
private const val PACOTE_ANTIGO = "com.example.contafacil"

/**
 * Int rather than Long because tween takes its duration in milliseconds as an Int.
 */
private const val SPLASH_FADE_MS = 250
/**
 * Maximum splash time. It applies even when the page never finishes loading.
 */
private const val SPLASH_MAX_MS = 15_000L
/**
 * Minimum splash time, counted from the monotonic splashDesde.
 */
private const val SPLASH_MIN_MS = 1_200L

/**
 * Every update download is written to the same file, which is deleted before each new download
 * starts.
 */
private const val UPDATE_APK_FILENAME = "contafacil-update.apk"
private const val UPDATE_APK_SUBDIR = "updates"
/**
 * 3,600,000 ms is one hour between background version checks.
 */
private const val UPDATE_CHECK_INTERVAL_MS = 3_600_000L

/**
 * Internal so the splash overlay, the status bar and the update dialog all use the same colour
 * value.
 */
internal val CF_ROXO = android.graphics.Color.parseColor("#7B1FA2")
private val CF_ROXO_CLARO = android.graphics.Color.parseColor("#F3E8FF")
private val CF_TEXTO_ESCURO = android.graphics.Color.parseColor("#212121")
private val CF_TEXTO_CINZA = android.graphics.Color.parseColor("#6B7280")

// ===== Conexão & rede =====
internal fun hasInternet(context: Context): Boolean {
    // Returns false when there is no active network or no capabilities for it. It only reads the
    // declared INTERNET capability and does not probe the connection.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(network) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

// ===== Versão instalada =====
@Suppress("DEPRECATION")
private fun installedVersionCode(context: Context): Long = try {
    // From API 28 the 64-bit longVersionCode is used; before that, the int versionCode is widened.
    // Any failure returns 0.
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
} catch (_: Throwable) {
    0L
}

private fun installedVersionName(context: Context): String = try {
    // A null versionName becomes "0". WebViewScreen appends the result to the User-Agent.
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
} catch (_: Throwable) {
    "0"
}

// ===== Atualizações =====
// Consulta o servidor numa thread própria e devolve o resultado na thread principal
// (null se não houver versão mais recente ou se a consulta falhar).
private fun checkForUpdate(context: Context, onResult: (CfUpdateInfo?) -> Unit) {
    // The Handler is bound to the main looper before the worker thread starts, so onResult always
    // runs on the main thread.
    val handler = Handler(Looper.getMainLooper())
    Thread {
        var info: CfUpdateInfo? = null
        try {
            // Networking runs on a plain thread because the platform forbids network I/O on the
            // main thread.
            val conn = URL(VERSAO_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            // For HTTP error statuses, inputStream throws, so those responses end in the catch and
            // give a null result.
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(body)
            // A missing version_code defaults to 0. That is never greater than the installed code,
            // which is at least 0, so no update is offered.
            val versionCode = json.optLong("version_code", 0L)
            val versionName = json.optString("version_name", "")
            val apkUrl = json.optString("url", "")
            // Example: installed 12, server 13 with a non-blank url gives an update. A server code
            // of 12, or a blank url, gives null.
            if (versionCode > installedVersionCode(context) && apkUrl.isNotBlank()) {
                info = CfUpdateInfo(versionName, apkUrl)
            }
        } catch (_: Throwable) {
        }
        // A failure of any kind arrives as null.
        handler.post { onResult(info) }
    }.start()
}

/**
 * The file goes in the app-specific external files directory under updates/. startUpdateDownload
 * creates the parent directory.
 */
private fun updateApkFile(context: Context): File =
    File(context.getExternalFilesDir(null), "$UPDATE_APK_SUBDIR/$UPDATE_APK_FILENAME")

// Confirma que o APK descarregado é desta app e vem assinado com o mesmo certificado.
@Suppress("DEPRECATION")
private fun apkAssinadoPelaApp(context: Context, file: File): Boolean = try {
    // Compares the signers of the downloaded archive with those of the installed app. Any
    // mismatch, missing data or exception yields false.
    val pm = context.packageManager
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        PackageManager.GET_SIGNATURES
    }
    // Parses the APK file on disk. A null result means it is not a readable package archive.
    val arquivo = pm.getPackageArchiveInfo(file.absolutePath, flags)
    val instalado = pm.getPackageInfo(context.packageName, flags)
    // The archive must declare exactly this app's package name before any certificate comparison
    // is made.
    if (arquivo == null || arquivo.packageName != context.packageName) {
        false
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val novo = arquivo.signingInfo
        val atual = instalado.signingInfo
        if (novo == null || atual == null) {
            false
        } else {
            // For a single signer, the archive's certificate history includes earlier rotated
            // certificates. Example: installed signed by A, new APK signed by B with lineage A→B,
            // so the history is [A, B], A is found, and the check passes.
            val novos = if (novo.hasMultipleSigners()) novo.apkContentsSigners else novo.signingCertificateHistory
            val atuais = atual.apkContentsSigners
            // Requiring a non-empty installed list stops all() from returning true on an empty
            // list. Every current signer must appear in the archive's set.
            novos != null && atuais != null && atuais.isNotEmpty() && atuais.all { it in novos }
        }
    } else {
        // Before API 28 the two signature sets must be equal. A null or empty archive set fails.
        val novos = arquivo.signatures?.toSet()
        val atuais = instalado.signatures?.toSet()
        !novos.isNullOrEmpty() && novos == atuais
    }
} catch (_: Throwable) {
    // Parsing or lookup errors count as not signed by this app, so the download is rejected.
    false
}

/**
 * Example: 512 gives "512 B", 1,536 gives "1.5 KB", and 5,242,880 gives "5.0 MB". The decimal
 * separator follows the default locale, so it may be a comma.
 */
private fun formatUpdateBytes(bytes: Long): String = when {
    bytes < 1024L -> "$bytes B"
    bytes < 1024L * 1024L -> String.format(Locale.getDefault(), "%.1f KB", bytes / 1024f)
    else -> String.format(Locale.getDefault(), "%.1f MB", bytes / (1024f * 1024f))
}

/**
 * Runs on a worker thread. All callbacks are posted to the main thread. Each call ends in exactly
 * one onComplete or one onError, possibly preceded by several onProgress calls.
 */
private fun startUpdateDownload(
    context: Context,
    url: String,
    onProgress: (Long, Long) -> Unit,
    onComplete: (File) -> Unit,
    onError: () -> Unit,
) {
    val handler = Handler(Looper.getMainLooper())
    val file = updateApkFile(context)
    file.parentFile?.mkdirs()
    // Removes any earlier file at this path, so the signature check never sees an old APK.
    file.delete()
    Thread {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            // Lets the connection follow server redirects to the real APK location before the
            // status is checked.
            conn.instanceFollowRedirects = true
            conn.connect()
            // Only status 200 is accepted. Any other code, including other 2xx codes, becomes an
            // IOException and then onError.
            if (conn.responseCode != 200) {
                throw IOException("HTTP ${conn.responseCode}")
            }
            // -1 when the server sends no length. The onProgress handler in showUpdateDialog
            // treats a non-positive total as unknown.
            val total = conn.contentLengthLong
            var lido = 0L
            conn.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    // Starts at 0, so the first chunk read always posts a progress update.
                    var ultimoAviso = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        lido += read
                        // Progresso no máximo a cada 150 ms
                        val agora = System.currentTimeMillis()
                        // Throttle. With 8 KB reads arriving every few milliseconds, only reads
                        // more than 150 ms after the previous post produce an update.
                        if (agora - ultimoAviso > 150L) {
                            // Copies the counter into a val, so the posted lambda reports the
                            // count at this moment and not a later value of lido.
                            val atual = lido
                            handler.post { onProgress(atual, total) }
                            ultimoAviso = agora
                        }
                    }
                }
            }
            // The check runs after both streams are closed, so the package manager parses the
            // complete file. A mismatching APK is deleted before the error is raised.
            if (!apkAssinadoPelaApp(context, file)) {
                file.delete()
                throw IOException("APK com assinatura diferente")
            }
            // Posts a final progress with the full count, so the UI shows the end value even if
            // the last chunk fell inside the throttle window.
            handler.post {
                onProgress(lido, total)
                onComplete(file)
            }
        } catch (_: Throwable) {
            handler.post { onError() }
        }
    }.start()
}

// Abre o instalador de pacotes; tenta primeiro o instalador encontrado e depois sem pacote fixo.
@Suppress("DEPRECATION")
private fun launchApkInstaller(context: Context, file: File): Boolean {
    // Turns the private file into a content URI under the authority packageName + ".fileprovider",
    // which the installer can read with the grant below.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val mime = "application/vnd.android.package-archive"

    // Every attempt sends the same data, MIME type and read grant. Only the target package
    // differs.
    fun buildIntent(pacote: String?): Intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mime)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (pacote != null) setPackage(pacote)
    }

    // Asks which activity handles ACTION_INSTALL_PACKAGE for this URI. The first match's package
    // is then targeted with ACTION_VIEW.
    val instalador = context.packageManager
        .queryIntentActivities(
            Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, mime),
            PackageManager.MATCH_DEFAULT_ONLY
        )
        .firstOrNull()?.activityInfo?.packageName
    if (instalador != null) {
        // If launching the targeted installer throws, the code falls through to an untargeted
        // ACTION_VIEW that the system resolves.
        if (runCatching { context.startActivity(buildIntent(instalador)) }.isSuccess) return true
    }
    // Returns false only when both attempts fail. The dialog's Instalar button ignores the result.
    return runCatching { context.startActivity(buildIntent(null)) }.isSuccess
}

// ===== Diálogo de atualização =====
private var updateDialogAberto: AlertDialog? = null

/**
 * Converts dp to px, truncating. Example: 24 dp at density 2.75 gives 66 px.
 */
private fun Context.dpPx(valor: Int): Int = (valor * resources.displayMetrics.density).toInt()

/**
 * Rounded purple pill background. A new drawable is created on each call, so views do not share
 * one mutable drawable.
 */
private fun pilulaRoxa(context: Context): GradientDrawable = GradientDrawable().apply {
    setColor(CF_ROXO)
    cornerRadius = context.dpPx(24).toFloat()
}

/**
 * Builds the whole dialog in code. The addView order (icon, title, message, bar, status, button)
 * is the vertical stacking order. The text views, bar and button are returned, so showUpdateDialog
 * can switch between its offer, downloading, done and failure states without rebuilding.
 */
private fun buildUpdateDialogViews(context: Context): UpdateDialogViews {
    val lado = context.dpPx(28)
    val icone = ImageView(context).apply {
        setImageResource(R.mipmap.ic_launcher)
        layoutParams = LinearLayout.LayoutParams(context.dpPx(56), context.dpPx(56)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = context.dpPx(14)
        }
    }
    val titulo = TextView(context).apply {
        setTextColor(CF_TEXTO_ESCURO)
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
    }
    val mensagem = TextView(context).apply {
        setTextColor(CF_TEXTO_CINZA)
        textSize = 14f
        gravity = Gravity.CENTER
        setPadding(0, context.dpPx(8), 0, 0)
    }
    // max 100 matches the percentage computed in showUpdateDialog. The bar stays hidden until a
    // download starts.
    val barra = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        visibility = View.GONE
        progressTintList = ColorStateList.valueOf(CF_ROXO)
        progressBackgroundTintList = ColorStateList.valueOf(CF_ROXO_CLARO)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = context.dpPx(18)
        }
    }
    val status = TextView(context).apply {
        setTextColor(CF_TEXTO_CINZA)
        textSize = 12f
        gravity = Gravity.CENTER
        visibility = View.GONE
        setPadding(0, context.dpPx(6), 0, 0)
    }
    val botao = Button(context).apply {
        text = "Atualizar agora"
        isAllCaps = false
        setTextColor(android.graphics.Color.WHITE)
        setTypeface(typeface, Typeface.BOLD)
        background = pilulaRoxa(context)
        setPadding(context.dpPx(28), context.dpPx(12), context.dpPx(28), context.dpPx(12))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = context.dpPx(22)
        }
    }
    val layout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(lado, context.dpPx(28), lado, context.dpPx(28))
        background = GradientDrawable().apply {
            setColor(android.graphics.Color.WHITE)
            cornerRadius = context.dpPx(20).toFloat()
        }
        addView(icone)
        addView(titulo)
        addView(mensagem)
        addView(barra)
        addView(status)
        addView(botao)
    }
    // With setCancelable(false) and the outside-touch setting below, neither back nor a tap
    // outside closes the dialog. The only ways out are its button flows.
    val dialog = AlertDialog.Builder(context).setView(layout).setCancelable(false).create()
    // A dialog only gets an owner activity when it is set; showUpdateDialog reads it.
    (context as? Activity)?.let { dialog.setOwnerActivity(it) }
    dialog.setCanceledOnTouchOutside(false)
    // A transparent window background lets the layout's rounded white corners show instead of the
    // default dialog frame.
    dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    return UpdateDialogViews(dialog, titulo, mensagem, barra, status, botao)
}

/**
 * Called from the start-up check and every hourly check. The global updateDialogAberto keeps
 * repeated results from stacking dialogs.
 */
private fun showUpdateDialog(context: Context, info: CfUpdateInfo) {
    // Não abrir um segundo diálogo enquanto o anterior estiver visível numa atividade viva
    val aberto = updateDialogAberto
    // Returns early while the previous dialog is showing and its owner is alive or unknown. If it
    // is still marked showing but its owner activity is destroyed, a new dialog replaces it.
    if (aberto != null && aberto.isShowing) {
        val dona = aberto.ownerActivity
        if (dona == null || !dona.isDestroyed) return
    }
    val views = buildUpdateDialogViews(context)
    // Recorded before show(), so a check that arrives later sees this dialog.
    updateDialogAberto = views.dialog

    // Returns to an offer-style layout with a retry label. The button still carries the
    // iniciarDownload listener from below, so a tap retries the download.
    fun mostrarFalha() {
        views.titulo.text = "Nova versão disponível"
        views.mensagem.text =
            "Não foi possível descarregar a atualização. Verifica a ligação e tenta novamente."
        views.barra.visibility = View.GONE
        views.status.visibility = View.GONE
        views.botao.text = "Tentar novamente"
        views.botao.visibility = View.VISIBLE
    }

    // Hiding the button while downloading stops a second download from being started from this
    // dialog.
    fun iniciarDownload() {
        views.botao.visibility = View.GONE
        views.mensagem.text = "A descarregar atualização…"
        // The bar stays indeterminate until the first progress update with a known total.
        views.barra.isIndeterminate = true
        views.barra.visibility = View.VISIBLE
        views.status.visibility = View.VISIBLE
        views.status.text = "A ligar…"
        startUpdateDownload(
            context,
            info.url,
            onProgress = { lido, total ->
                if (total > 0L) {
                    // Multiplies before dividing to keep integer precision. Example: 3,145,728 of
                    // 10,485,760 bytes gives 30, shown as "3.0 MB / 10.0 MB (30%)".
                    val pct = (100 * lido / total).toInt().coerceIn(0, 100)
                    views.barra.isIndeterminate = false
                    views.barra.progress = pct
                    views.status.text = "${formatUpdateBytes(lido)} / ${formatUpdateBytes(total)} ($pct%)"
                } else {
                    // With an unknown length only the byte count is shown, and the bar stays
                    // indeterminate.
                    views.status.text = formatUpdateBytes(lido)
                }
            },
            onComplete = { file ->
                views.titulo.text = "Transferência concluída"
                views.mensagem.text =
                    "A atualização do ContaFácil foi descarregada. Instala agora para continuar."
                views.barra.visibility = View.GONE
                views.status.visibility = View.GONE
                views.botao.text = "Instalar"
                views.botao.visibility = View.VISIBLE
                views.botao.setOnClickListener { launchApkInstaller(context, file) }
            },
            onError = { mostrarFalha() }
        )
    }

    // Initial offer state. The version name comes from the server's version_name and may be empty.
    views.titulo.text = "Nova versão disponível"
    views.mensagem.text =
        "É necessário atualizar para a versão ${info.versionName} para continuar a usar a app."
    // Assigned before show(), so the first tap always starts a download.
    views.botao.setOnClickListener { iniciarDownload() }
    views.dialog.show()
}

/**
 * The state is seeded synchronously from hasInternet and then kept current by a default-network
 * callback registered for as long as the caller stays in composition.
 */
@Composable
private fun rememberNetworkObserver(onChange: () -> Unit): State<Boolean> {
    val ctx = LocalContext.current
    val state = remember { mutableStateOf(hasInternet(ctx)) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    DisposableEffect(Unit) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Network callbacks arrive on a ConnectivityManager thread, so onChange is posted to
            // the main thread.
            override fun onAvailable(network: Network) { state.value = true; mainHandler.post { onChange() } }
            override fun onLost(network: Network) { state.value = false; mainHandler.post { onChange() } }
            override fun onCapabilitiesChanged(network: Network, nc: NetworkCapabilities) {
                // A capability change can turn the state false without onLost, for example when
                // the network stays connected but loses its internet capability.
                val ok = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                state.value = ok
                mainHandler.post { onChange() }
            }
        }
        // Tracks whichever network the system currently uses as the default, not every network on
        // the device.
        cm.registerDefaultNetworkCallback(cb)
        // Unregisters on dispose. The Unit key means one registration per time the caller enters
        // composition.
        onDispose { cm.unregisterNetworkCallback(cb) }
    }
    return state
}

// ===== Auth prefs =====
private const val AUTH_PREFS = "auth_prefs"
private const val PREF_LOGGED_IN = "logged_in"

/**
 * Reads the flag that setLoggedIn writes. It is false until something sets it.
 */
private fun hasActiveSession(context: Context): Boolean {
    val sp = context.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE)
    return sp.getBoolean(PREF_LOGGED_IN, false)
}
/**
 * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
 * hasActiveSession call right after sees the new value.
 */
internal fun setLoggedIn(context: Context, value: Boolean) {
    context
        .getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(PREF_LOGGED_IN, value)
        .apply()
}

// ===== Pacote antigo =====
private fun pacoteAntigoInstalado(context: Context): Boolean = try {
    // Only the lookup result matters. NameNotFoundException means the package is absent; other
    // exceptions are not caught here.
    context.packageManager.getPackageInfo(PACOTE_ANTIGO, 0)
    true
} catch (_: PackageManager.NameNotFoundException) {
    false
}

private fun pedirRemocaoPacoteAntigo(context: Context) {
    // Without the old package, nothing is shown. Otherwise the dialog appears each time
    // WebViewScreen enters composition.
    if (!pacoteAntigoInstalado(context)) return
    AlertDialog.Builder(context)
        .setTitle("Remover a versão antiga")
        .setMessage("O ContaFácil passou a ser uma nova app. A versão antiga continua instalada e já não recebe actualizações: remova-a para ficar só com esta.")
        .setPositiveButton("Remover") { _, _ ->
            try {
                // ACTION_DELETE with a package: URI opens the system uninstall confirmation. The
                // user still has to confirm there.
                context.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$PACOTE_ANTIGO")))
            } catch (e: Exception) {
                Log.w("ContaFacil", "Não foi possível pedir a remoção da app antiga", e)
            }
        }
        .setNegativeButton("Agora não", null)
        .show()
}

// ===== Helpers de ligação externa =====
internal fun openExternal(context: Context, uri: Uri) {
    // NEW_TASK allows starting from a non-activity context. runCatching swallows the failure when
    // no app handles the URI, so nothing happens.
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    runCatching { context.startActivity(intent) }
}

private fun openExternalWithChooser(context: Context, intent: Intent, title: String = "Abrir com") {
    // The chooser lists every matching app each time, with no remembered default.
    val chooser = Intent.createChooser(intent, title).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    runCatching { context.startActivity(chooser) }
}

/**
 * Handles intent: URIs. A browser_fallback_url takes priority over launching the target, even when
 * the target app is installed. Returns false only when parsing fails or a plain intent cannot
 * start.
 */
internal fun tryHandleIntentScheme(context: Context, url: String): Boolean {
    return try {
        // A malformed intent: string throws here and ends in the catch, returning false.
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        val fallback = intent.getStringExtra("browser_fallback_url")
        when {
            fallback != null -> {
                openExternal(context, Uri.parse(fallback))
                true
            }
            // For a named package, a failed launch opens that package's store page instead. true
            // is returned either way.
            intent.`package` != null -> {
                runCatching {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }.recoverCatching {
                    openExternal(context, Uri.parse("market://details?id=${intent.`package`}"))
                }
                true
            }
            else -> {
                // With no fallback and no package, the parsed intent is started as it is, and the
                // result says whether it started.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(intent) }.isSuccess
            }
        }
    } catch (_: Throwable) { false }
}

// Helpers específicos

/** Regista a WebView no SDK de anúncios; devolve false se o registo falhar. */
private fun registarWebViewAnuncios(webView: WebView): Boolean =
    runCatching { MobileAds.registerWebView(webView) }.isSuccess

/** Heurística de clique em anúncio (domínios de ad networks). */
internal fun isCliqueAnuncio(url: String): Boolean {
    // Lowercases the host. A parse failure or missing host returns false.
    val host = runCatching { Uri.parse(url).host }.getOrNull()?.lowercase() ?: return false
    val adHosts = listOf(
        "googleadservices.com",
        "doubleclick.net",
        "googlesyndication.com",
        "adservice.google.com",
    )
    return adHosts.any { host == it || host.endsWith(".$it") } ||
        (host.endsWith("google.com") && Uri.parse(url).path?.startsWith("/aclk") == true)
}

/**
 * Case-insensitive suffix test. Example: a.PDF and a.pdf?x=1 are true, but a.pdf#p2 is false.
 */
internal fun isPdfUrl(url: String): Boolean {
    val l = url.lowercase()
    return l.endsWith(".pdf") || l.contains(".pdf?")
}

/**
 * The read grant lets the viewer open content URIs that belong to this app.
 */
private fun buildPdfViewIntent(uri: Uri): Intent =
    Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/pdf")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

/**
 * Picks the first resolved activity whose package is in the preferred list, following the system's
 * resolution order rather than the list order. Falls back to a chooser, and does nothing when no
 * app handles PDFs.
 */
internal fun openPdfWithDedicatedApps(context: Context, uri: Uri) {
    val preferred = listOf(
        "com.adobe.reader",
        "com.xodo.pdf.reader",
        "com.google.android.apps.docs",
        "com.microsoft.office.officehubrow",
        "com.android.documentsui"
    )
    val intent = buildPdfViewIntent(uri)
    val candidates = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

    val pick = candidates.firstOrNull { it.activityInfo.packageName in preferred }
    if (pick != null) {
        intent.`package` = pick.activityInfo.packageName
        // If launching the targeted app throws, the code continues to the chooser.
        if (runCatching { context.startActivity(intent) }.isSuccess) return
    }
    if (candidates.isNotEmpty()) openExternalWithChooser(context, intent, title = "Abrir PDF com")
}

// ===========
// Downloads
// ===========

/**
 * Caminho do URL dentro do site, ou null se o URL não for do site.
 */
internal fun caminhoNoSite(url: String?): String? {
    url ?: return null
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    val host = uri.host?.lowercase()?.removePrefix("www.")
    if (host != SITE_HOST) return null
    return uri.path ?: ""
}

/**
 * Rotas do site que abrem um ficheiro que a app deve GUARDAR (e não
 * mostrar na WebView).
 */
private val ROTA_DOWNLOAD = Regex("(^|[/-])pdf/?$", RegexOption.IGNORE_CASE)

/**
 * ROTA_DOWNLOAD matches "pdf" at the end of the path, preceded by the start, "/" or "-", with an
 * optional trailing slash. So /faturas/12/pdf and /faturas/12-pdf/ count, while /relatoriopdf does
 * not.
 */
internal fun isDownloadDoSite(url: String?): Boolean =
    caminhoNoSite(url)?.let { ROTA_DOWNLOAD.containsMatchIn(it) } == true

// Ignora um segundo pedido do mesmo URL feito em menos de DOWNLOAD_REPETIDO_MS.
private var ultimoDownloadChave: String = ""
/**
 * Measured with elapsedRealtime, so changing the device clock cannot bypass the repeat window.
 */
private var ultimoDownloadEm: Long = 0L
/**
 * Window in milliseconds during which a second request for the same key is ignored.
 */
private const val DOWNLOAD_REPETIDO_MS = 15_000L

/**
 * Uses the server's file name when Content-Disposition is present. Otherwise it builds a .pdf name
 * from the last path segment, whatever the MIME type.
 */
private fun nomeFicheiroDownload(url: String, contentDisposition: String?, mimeType: String?): String {
    // Preferir o nome indicado pelo servidor; sem ele, gerar um a partir do URL.
    if (!contentDisposition.isNullOrBlank()) {
        // The platform helper takes the name from Content-Disposition, falling back to the URL and
        // MIME type.
        return URLUtil.guessFileName(url, contentDisposition, mimeType)
    }
    // Example: /faturas/fatura-12-pdf gives the slug fatura-12, and /faturas/12/pdf gives 12,
    // since a bare pdf segment is dropped. With nothing left, the slug is documento.
    val slug = Uri.parse(url).pathSegments
        .filterNot { it.equals("pdf", ignoreCase = true) }
        .lastOrNull()
        ?.removeSuffix("-pdf")
        ?.takeIf { it.isNotBlank() }
        ?: "documento"
    // Locale.US keeps the timestamp digits ASCII, giving contafacil-fatura-12-yyyyMMdd_HHmmss.pdf.
    val carimbo = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    return "contafacil-${slug}-$carimbo.pdf"
}

/**
 * Começa a descarregar o URL para a pasta Transferências e avisa com um Toast.
 */
internal fun iniciarDownload(
    context: Context,
    url: String,
    userAgent: String?,
    contentDisposition: String?,
    mimeType: String?,
) {
    // Chave sem fragmento, para detetar toques repetidos no mesmo URL.
    val chave = Uri.parse(url).buildUpon().fragment(null).build().toString()
    // Example: the same key at 10,000 ms and again at 20,000 ms is 10,000 < 15,000 apart, so the
    // second is ignored. A third at 26,000 ms starts a download.
    val agora = SystemClock.elapsedRealtime()
    if (chave == ultimoDownloadChave && agora - ultimoDownloadEm < DOWNLOAD_REPETIDO_MS) {
        return
    }
    ultimoDownloadChave = chave
    ultimoDownloadEm = agora

    // Sem MIME útil, as rotas de download do site são tratadas como PDF.
    val mime = mimeType?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
        ?: if (isDownloadDoSite(url)) "application/pdf" else null

    // Any failure while building or enqueuing the request, such as an unsupported scheme or a
    // rejected destination, ends in onFailure.
    runCatching {
        val nome = nomeFicheiroDownload(url, contentDisposition, mime)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            // O DownloadManager não partilha a sessão da WebView: enviar o
            // User-Agent e os cookies do URL.
            addRequestHeader("User-Agent", userAgent ?: "")
            // The WebView's cookie store supplies the cookies for this exact URL. A blank or null
            // cookie string sends no Cookie header.
            CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }?.let {
                addRequestHeader("Cookie", it)
            }
            if (mime != null) setMimeType(mime)
            setTitle(nome)
            // The system notification shows during the download and stays after it completes.
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
            // On API 29 and later the file goes to the public Downloads folder. Earlier versions
            // write to the app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Pasta pública Transferências.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome)
            } else {
                // Android 9 ou inferior: pasta própria da app, sem permissão de armazenamento.
                setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, nome)
            }
        }
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned download id is not kept. From here the system service owns the transfer,
        // even if the app closes.
        dm.enqueue(request)
        Toast.makeText(context, "A descarregar $nome — acompanha nas notificações.", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Log.w("ContaFacil", "Falha ao iniciar o download", it)
        // Deixar o próximo toque tentar de novo.
        ultimoDownloadChave = ""
        Toast.makeText(context, "Não foi possível descarregar o ficheiro. Tenta novamente.", Toast.LENGTH_LONG).show()
    }
}

/**
 * Escapes text for a double-quoted JavaScript string. The backslash must be replaced first, or the
 * backslashes added by later replacements would be doubled. Example: a"b becomes a\"b.
 */
private fun jsEscape(s: String) = s
    .replace("\\", "\\\\")
    .replace("\"", "\\\"")
    .replace("\n", "\\n")
    .replace("\r", "\\r")
    // "<" escapado para o valor não poder fechar o <script>
    .replace("<", "\\u003C")

/**
 * Builds the offline page with the pending URL placed inside a script string. The Tentar novamente
 * button navigates to that URL when it is longer than 5 characters, and otherwise reloads.
 */
internal fun offlineHtml(pendingUrl: String): String {
    val escapedPending = jsEscape(pendingUrl)

    return """
<!doctype html>
<html lang="pt">
<head>
  <meta charset="utf-8"/>
  <meta name="viewport" content="width=device-width,initial-scale=1"/>
  <title>Sem conexão</title>
  <style>
  html, body { height: 100%; margin: 0; }
  * { box-sizing: border-box; }

  body{
    font-family:system-ui,-apple-system,Segoe UI,Roboto,Arial;
    background:#fff;
    color:#111827;
  }

  /* ✅ CENTRO REAL (não depende de vh) */
  .wrap{
    position: fixed;
    inset: 0;                 /* top:0 right:0 bottom:0 left:0 */
    display:flex;
    align-items:center;        /* vertical */
    justify-content:center;    /* horizontal */
    padding:24px;
  }

  .card{
    max-width:520px;
    width:100%;
    border:1px solid #eee;
    border-radius:18px;
    padding:22px;
    box-shadow:0 10px 25px rgba(0,0,0,.05);
    text-align:center;
    background:#fff;
  }

  .ico{ font-size:48px; line-height:1; margin-bottom:10px; }
  h1{ font-size:18px; margin:0 0 6px; }
  p{ margin:0; color:#6b7280; font-size:14px; }

  .btn{
    margin-top:16px;
    width:100%;
    border:0;
    border-radius:12px;
    padding:12px 14px;
    font-weight:700;
    background:#7B1FA2;
    color:#fff;
    cursor:pointer;
  }
  .btn:active{ transform:scale(0.98); }
  .hint{ margin-top:10px; font-size:12px; color:#9CA3AF; }
</style>

</head>
<body>
  <div class="wrap">
    <div class="card">
      <div class="ico">📡</div>
      <h1>Sem conexão</h1>
      <p>Assim que a internet voltar, toque em <b>Tentar novamente</b> para continuar.</p>

      <button class="btn" onclick="window.__cfRetryLastPost && window.__cfRetryLastPost()">
        Tentar novamente
      </button>

    </div>
  </div>

  <script>
    // ✅ URL que o usuário tentou abrir enquanto estava offline
    window.__cfPendingUrl = "$escapedPending";

    // Nada e guardado no aparelho: "Tentar novamente" volta a abrir a pagina pedida.
    window.__cfRetryLastPost = function() {
      if (window.__cfPendingUrl && window.__cfPendingUrl.length > 5) {
        location.href = window.__cfPendingUrl;
      } else {
        location.reload();
      }
    };
  </script>
</body>
</html>
""".trimIndent()
}

// ===== Splash overlay =====
@Composable
internal fun SplashOverlay() {
    // Remembered so the clickable modifier keeps one interaction source across recompositions.
    val interaction = remember { MutableInteractionSource() }
    // A clickable with no indication and an empty handler swallows taps, so the WebView underneath
    // receives none while the splash shows.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(CF_ROXO))
            // absorve os toques enquanto o splash está visível
            .clickable(indication = null, interactionSource = interaction) {}
    ) {
        // The brand block is anchored 150 dp from the top rather than centred, so it does not move
        // with screen height.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = 150.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.cf_mark_white),
                contentDescription = null,
                modifier = Modifier.size(112.dp)
            )
            Spacer(Modifier.height(24.dp))
            Text("ContaFácil", color = Color.White, fontSize = 42.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.7.sp)
            Spacer(Modifier.height(12.dp))
            Box(Modifier.width(48.dp).height(2.dp).alpha(0.6f).background(Color.White))
            Spacer(Modifier.height(12.dp))
            Text("Gestão simples para AG & SSA", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp, letterSpacing = 0.56.sp, textAlign = TextAlign.Center)
        }
        // The spinner sits 80 dp above the bottom, independent of the brand block.
        CircularProgressIndicator(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 80.dp)
                .size(28.dp)
                .alpha(0.8f),
            color = Color.White,
            strokeWidth = 3.dp,
            trackColor = Color.White.copy(alpha = 0.25f)
        )
    }
}

// ===== Fullscreen (vídeo) =====
internal fun enterFullScreen(
    activity: ComponentActivity?,
    customView: MutableState<View?>,
    customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    view: View?,
    callback: WebChromeClient.CustomViewCallback?,
) {
    // Does nothing without an activity to host the view or without a view to show.
    if (activity == null || view == null) return
    // If a custom view is already showing, its callback is told it was hidden before the state is
    // replaced.
    if (customView.value != null) { customViewCallback.value?.onCustomViewHidden() }
    customView.value = view
    customViewCallback.value = callback
    val decor = activity.window.decorView as ViewGroup
    // Added straight to the decor view at full size, so it covers all Compose content, including
    // the splash.
    decor.addView(view, ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    ))
    // FLAG_FULLSCREEN hides the status bar while the video view is shown.
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

/**
 * Undoes enterFullScreen. The callbacks are notified last and then cleared, so a second call finds
 * nothing to notify.
 */
internal fun exitFullScreen(
    activity: ComponentActivity?,
    customView: MutableState<View?>,
    customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>,
) {
    // Without an activity the stored view and callback are left as they are.
    if (activity == null) return
    val decor = activity.window.decorView as ViewGroup
    customView.value?.let { view -> decor.removeView(view) }
    customView.value = null
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    // Tells the page that full-screen ended, after the view is gone and the flags are restored.
    customViewCallback.value?.onCustomViewHidden()
    customViewCallback.value = null
}

// ===== WebView principal =====
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(
    url: String,
    onFirstPageLoaded: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // ctx is the composition's context. activity is null if it is not a ComponentActivity, and
    // then full-screen and finishing on back do nothing.
    val ctx = LocalContext.current
    val activity = ctx as? ComponentActivity

    // flags/estado
    rememberNetworkObserver(onChange = {})
    // Já carregou uma página real (não a página offline)?
    val hasRealPageLoaded = remember { mutableStateOf(false) }

    // Shared with AppWebViewClient so it can record when the offline page, and not the site, is on
    // screen.
    val showingOfflineFallback = remember { mutableStateOf(false) }

    // ✅ Última página real carregada (base da página offline)
    val lastGoodUrl = remember { mutableStateOf(url) }

    // ✅ Último URL pedido (alvo do "Tentar novamente" da página offline)
    val lastRequestedUrl = remember { mutableStateOf(url) }

    // Chrome-like callbacks
    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // The content URI the camera writes to. It is read by both the permission result and the
    // chooser result.
    val pendingCamUri = remember { mutableStateOf<Uri?>(null) }

    // Fullscreen (vídeo)
    val customView = remember { mutableStateOf<View?>(null) }
    // Holds the callback that exitFullScreen notifies when full-screen ends.
    val customViewCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }

    // Handler da thread principal
    val handler = remember { Handler(Looper.getMainLooper()) }

    // Verificação de atualizações ao abrir.
    LaunchedEffect(Unit) {
        // The result arrives on the main thread. The activity is preferred as the dialog context,
        // so the dialog records an owner activity.
        checkForUpdate(ctx) { info -> info?.let { showUpdateDialog(activity ?: ctx, it) } }
    }

    // App antiga (com.example.contafacil) ainda instalada? Pedir remoção.
    LaunchedEffect(Unit) {
        // Runs once each time this screen enters composition.
        pedirRemocaoPacoteAntigo(activity ?: ctx)
    }

    // Verifica de novo de hora a hora.
    LaunchedEffect(Unit) {
        // The first check is in the effect above, so this loop waits an hour before checking.
        // LaunchedEffect cancels the loop when the screen leaves composition.
        while (true) {
            delay(UPDATE_CHECK_INTERVAL_MS)
            checkForUpdate(ctx) { info -> info?.let { showUpdateDialog(activity ?: ctx, it) } }
        }
    }

    // A WebView é criada uma vez e reaproveitada.
    val webView = remember {
        // remember keeps this single WebView for as long as the composition lives, so
        // recompositions reuse its page and history.
        WebView(ctx).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.loadsImagesAutomatically = true
            // Lets page media start without a user tap.
            settings.mediaPlaybackRequiresUserGesture = false

            // ===== Viewport / normalização =====
            settings.useWideViewPort = true               // respeita a meta viewport do site
            settings.loadWithOverviewMode = false         // NÃO faz "Desktop Mode"
            settings.textZoom = 100                       // evita fonte gigante
            settings.setSupportZoom(false)                // desliga pinça
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT

            // User-Agent estável + marca da app
            settings.userAgentString =
                settings.userAgentString + " ContaFacilApp/" + installedVersionName(ctx)

            // ✅ scrollbars escondidas / estilo app
            overScrollMode = View.OVER_SCROLL_ALWAYS
            // Scrollbars stay hidden. The over-scroll setting above keeps the edge effect.
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            // Evita HScroll acidental no WebView
            setOnTouchListener { v, _ ->
                v.parent?.requestDisallowInterceptTouchEvent(true)
                // Returning false lets the WebView handle the touch itself. Only the parent's
                // interception is blocked.
                false
            }

            // Cookies/3rd-party
            CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies are enabled per WebView instance, so this applies to this
            // WebView only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            // Publicidade: registar a WebView no SDK de anúncios e marcar o User-Agent.
            if (registarWebViewAnuncios(this)) {
                // The second User-Agent suffix is added only when registration with the ads SDK
                // succeeded.
                settings.userAgentString = settings.userAgentString + " CFAds/1"
            }

            // ✅ escala inicial por omissão
            setInitialScale(0)
        }
    }

    // Botão voltar Android: navega dentro do WebView e, sem mais histórico, sai da app
    BackHandler(enabled = true) {
      // Back steps through the WebView history first, and finishes the activity only when there is
      // none.
      if (webView.canGoBack()) webView.goBack()
      else activity?.finish()
    }

    // File chooser
    val fileChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        val cb = fileCallback.value ?: return@rememberLauncherForActivityResult
        // Results are checked in order: multiple selection via clipData, a single URI via data,
        // then the camera output URI. Any other outcome answers null. Every path clears both
        // states, so the next chooser starts clean.
        if (result.resultCode == Activity.RESULT_OK) {
            val uris = result.data?.clipData?.let { clip ->
                Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
            } ?: result.data?.data?.let { arrayOf(it) }
            if (uris != null) {
                // Answering the callback and clearing it right away makes sure the page's chooser
                // callback is answered only once.
                cb.onReceiveValue(uris); fileCallback.value = null; pendingCamUri.value = null; return@rememberLauncherForActivityResult
            }
            val cam = pendingCamUri.value
            // With EXTRA_OUTPUT the camera returns no data URI, so the pending URI is the photo.
            if (cam != null) {
                cb.onReceiveValue(arrayOf(cam)); fileCallback.value = null; pendingCamUri.value = null; return@rememberLauncherForActivityResult
            }
        }
        // A cancelled or empty result answers the page with null.
        cb.onReceiveValue(null); fileCallback.value = null; pendingCamUri.value = null
    }

    // Permissões: a capture waits for the camera permission; granted, the camera opens on the
    // pending photo file; refused, the page's chooser is answered with null.
    val cameraPermLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val cam = pendingCamUri.value
            // The capture is launched through fileChooserLauncher, so its result goes through the
            // branch that delivers the pending camera URI.
            if (granted && cam != null) {
                // EXTRA_OUTPUT tells the camera where to write, and the grant lets it use that
                // content URI.
                fileChooserLauncher.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cam).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } else {
                // A refused permission, or a missing pending URI, ends the page's chooser with no
                // file.
                fileCallback.value?.onReceiveValue(null); fileCallback.value = null; pendingCamUri.value = null
            }
        }

    // Downloads do site: entregues ao DownloadManager do sistema.
    DisposableEffect(Unit) {
        // Every WebView download goes to iniciarDownload, which adds the session cookies and
        // repeat protection. The content length is not used.
        webView.setDownloadListener { downloadUrl, userAgent, contentDisposition, mimetype, _ ->
            iniciarDownload(ctx, downloadUrl, userAgent, contentDisposition, mimetype)
        }
        // Removing the listener on dispose stops a disposed screen from still receiving downloads
        // through this context.
        onDispose { webView.setDownloadListener(null) }
    }

    // Lifecycle para onPause/onResume
    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(lifecycle) {
        // Mirrors the owner's pause and resume into the WebView. Other lifecycle events are
        // ignored.
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_PAUSE -> webView.onPause()
                Lifecycle.Event.ON_RESUME -> webView.onResume()
                else -> {}
            }
        }
        // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
        // removed.
        lifecycle.lifecycle.addObserver(obs)
        onDispose { lifecycle.lifecycle.removeObserver(obs) }
    }

    Box(modifier = modifier) {
        // factory returns the remembered WebView, so AndroidView never creates a second one.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { webView },
            update = { wv ->
                wv.webViewClient = AppWebViewClient(
                    context = ctx,
                    webView = webView,
                    lastRequestedUrlState = lastRequestedUrl,
                    onPrimeiraPaginaPronta = onFirstPageLoaded,
                    showingOfflineFallbackState = showingOfflineFallback,
                    lastGoodUrlState = lastGoodUrl,
                    hasRealPageLoadedState = hasRealPageLoaded,
                    fallbackUrl = url,
                    mainHandler = handler,
                    activity = activity
                )

                wv.webChromeClient = AppWebChromeClient(
                    activity = activity,
                    context = ctx,
                    customViewState = customView,
                    customViewCallbackState = customViewCallback,
                    requestCameraPermission = cameraPermLauncher,
                    pickFiles = fileChooserLauncher,
                    fileCallbackState = fileCallback,
                    cameraUriState = pendingCamUri
                )

                if (wv.url == null) {
                    // Loads only while the WebView has no URL, which is the first time. Later
                    // update runs never reload the page.
                    lastRequestedUrl.value = url
                    wv.loadUrl(lastRequestedUrl.value)
                }
            }
        )
    }
}
