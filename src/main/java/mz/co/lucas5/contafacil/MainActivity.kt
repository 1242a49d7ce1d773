package mz.co.lucas5.contafacil

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay
import mz.co.lucas5.contafacil.ui.theme.ContaFacilTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Status bar roxa com icones claros
        window.statusBarColor = CF_ROXO
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightStatusBars = false

        // Configura o comportamento do teclado - mantem o layout visivel
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )

        setContent {
            // Relogio MONOTONICO (nao depende das definicoes de data/hora;
            // System.currentTimeMillis() nao e fiavel).
            val splashDesde = remember { SystemClock.uptimeMillis() }

            // Splash visivel ate' a pagina da app ficar pronta + tempo minimo (evita flash)
            var splashVisivel by remember { mutableStateOf(true) }
            // Set only by the WebView callback; while false the 1200 ms effect does nothing.
            var paginaPronta by remember { mutableStateOf(false) }

            // Seguranca: nunca deixar o utilizador preso na splash
            LaunchedEffect(Unit) {
                // Upper bound: even if onFirstPageLoaded is never called, the splash closes after
                // 15 s; whichever of the two effects runs first wins, and the second assignment of
                // false changes nothing.
                delay(15_000)
                splashVisivel = false
            }
            // Pagina pronta -> garante que a splash foi visivel pelo menos 1200 ms
            // (tempo monotonico, nao o tempo de relogio de parede)
            LaunchedEffect(paginaPronta) {
                if (paginaPronta) {
                    // Example: if the page is ready 400 ms after the splash first composed,
                    // restante is 800 and the splash stays 800 ms more; after 1500 ms it is -300,
                    // coerced to 0, so it closes at once.
                    val restante = 1200L - (SystemClock.uptimeMillis() - splashDesde)
                    delay(restante.coerceAtLeast(0))
                    splashVisivel = false
                }
            }
            // Assim que a splash sai, recolore as barras e retira o fundo roxo
            LaunchedEffect(splashVisivel) {
                // Keyed on splashVisivel, so this runs once when it turns false; the window
                // colours change as the 250 ms fade-out starts, not after it.
                if (!splashVisivel) sairDaSplash()
            }

            ContaFacilTheme {
                Box(modifier = Modifier.fillMaxSize()) {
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
                        exit = fadeOut(animationSpec = tween(250))
                    ) {
                        SplashScreen()
                    }
                }
            }
        }
    }

    /**
     * Apos a splash: troca o fundo roxo da janela por branco e inverte o significado dos icones da
     * barra de estado (passam a ser escuros) para ficarem visiveis sobre o conteudo branco.
     */
    private fun sairDaSplash() {
        // The window background stays purple until here, so no white flash shows behind the splash
        // while the page loads.
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.WHITE))
        window.statusBarColor = android.graphics.Color.WHITE
        // Dark icons are needed now that the status bar is white; with the earlier false setting
        // they would be invisible.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    // Flush dos cookies ao pausar
    override fun onPause() {
        super.onPause()
        // Writes in-memory cookies to storage, so a session survives if the process is killed
        // while in the background.
        CookieManager.getInstance().flush()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Also flushes under memory pressure, when the process may be killed without another
        // onPause.
        CookieManager.getInstance().flush()
    }
}
