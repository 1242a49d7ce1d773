/*
 * Wraps Compose content in MaterialTheme with no overrides, so default Material 3 styling applies.
 */
package mz.co.lucas5.contafacil.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun ContaFacilTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
