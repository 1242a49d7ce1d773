package mz.co.lucas5.contafacil

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * Holds the splash lambda as one shared instance, so every composition reuses it instead of
 * allocating a new one.
 */
object ComposableSingletons {
    object MainActivityKt {
        // Content of the animated splash visibility block.
        val lambda: @Composable AnimatedVisibilityScope.() -> Unit = {
            SplashOverlay()
        }
    }
}
