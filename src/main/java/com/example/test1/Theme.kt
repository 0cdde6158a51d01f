/*
 * Declares a fixed palette of colors and wraps content in MaterialTheme with a dark color scheme
 * built from part of it.
 */
package com.example.test1

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val BgDark = Color(0xFF1B1D1F)
val PanelDark = Color(0xFF232629)
val TextLight = Color(0xFFF2EFE9)
val TextDim = Color(0xFF9A9D9F)
/**
 * The signal, dim-text and second-blue colors are not placed in the scheme, so they are reachable
 * only through these values.
 */
val SignalGreen = Color(0xFF4CAF6D)
val SignalAmber = Color(0xFFE8A93A)
val SignalRed = Color(0xFFE5534B)
val SignalGrey = Color(0xFF4A4D50)
val SignalCream = Color(0xFFEEDD8E)
val AccentBlue = Color(0xFF5C7A99)
val SignalBlue = Color(0xFF2979FF)

/**
 * Sets only primary, background and surface and their on-colors; every other slot keeps the
 * darkColorScheme default.
 */
private val AppColorScheme = darkColorScheme(
    primary = AccentBlue,
    background = BgDark,
    onBackground = TextLight,
    surface = PanelDark,
    onSurface = TextLight
)

/**
 * Takes no dark-mode flag, so the same dark scheme applies whatever the system setting is.
 */
@Composable
fun WortmeldungTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AppColorScheme,
        content = content
    )
}
