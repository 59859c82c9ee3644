/*
 * Defines the app's named colours and a dark Material 3 theme built from them, so screens can use
 * the names directly or reach them through MaterialTheme.colorScheme.
 */
package dev.pixelapi.lensora.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val accent = Color(0xFF6EE7FF)
val violet = Color(0xFF9B6EFF)
val amber = Color(0xFFFFC76E)
val good = Color(0xFF7DFFB6)
val hot = Color(0xFFFF3D60)
val ink = Color(0xFF0B1019)

@Composable
fun LensoraTheme(content: @Composable () -> Unit) {
    // Colour roles not set here keep the defaults of darkColorScheme.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent,
            secondary = violet,
            tertiary = amber,
            error = hot,
            background = ink,
            surface = ink,
        ),
        content = content,
    )
}
