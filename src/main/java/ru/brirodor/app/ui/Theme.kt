/*
 * Wraps app content in a Material 3 light theme built from Brand colors, inside a full-screen
 * Surface with brand background and text.
 */
package ru.brirodor.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Assigns Brand colors to Material roles; roles left out keep their lightColorScheme defaults, and
 * both outline roles use the divider color.
 */
private val Colors: ColorScheme = lightColorScheme(
    primary = Brand.teal,
    onPrimary = Color.White,
    primaryContainer = Brand.bubble,
    onPrimaryContainer = Brand.text,
    secondary = Brand.green,
    onSecondary = Color.White,
    background = Brand.background,
    onBackground = Brand.text,
    surface = Brand.background,
    onSurface = Brand.text,
    surfaceVariant = Brand.panel,
    onSurfaceVariant = Brand.textMuted,
    error = Brand.danger,
    onError = Color.White,
    outline = Brand.divider,
    outlineVariant = Brand.divider,
)

@Composable
fun CompressorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors) {
        // The Surface fills the screen and provides Brand.text as the default content color for
        // everything inside.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Brand.background,
            contentColor = Brand.text,
            content = content,
        )
    }
}
