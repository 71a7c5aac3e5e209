/*
 * Defines the app's dark palette, size tokens and text font, and hands them to composables through
 * composition locals. JalrimexTheme builds one JalrimexColors, maps it onto Material's darkColors
 * so stock Material widgets match, and provides the same instance plus a JalrimexType to its
 * content. Composables then read both through the Jalrimex object. Outside a JalrimexTheme, those
 * reads fall back to the default-constructed values in the locals' factories.
 */
package ru.jalrimex.app.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.jalrimex.app.R

// Тёмная палитра: светлый текст на тёмном фоне, акцент выделяет активный элемент.
data class JalrimexColors(
    val bg: Color = Color(0xFF121016),
    val surface: Color = Color(0xFF1E1A24),
    val surfaceHi: Color = Color(0xFF2B2533),
    val textHi: Color = Color(0xFFF4F1F7),
    val textMid: Color = Color(0xFFB9B2C2),
    val textLow: Color = Color(0xFF8A8294),
    val accent: Color = Color(0xFFFFB547),
    val accentOn: Color = Color(0xFF1A1200),
    val accentPressed: Color = Color(0xFFD98F1F),
    val scrim: Color = Color(0xCC000000),
    val divider: Color = Color(0x1FFFFFFF),
    val error: Color = Color(0xFFFF6B6B),
)

/**
 * Shared corner radii and the minimum touch size; 48.dp is the usual Material minimum touch
 * target.
 */
object JalrimexTokens {
    val radiusCard = 16.dp
    val radiusButton = 12.dp
    val touchMin = 48.dp
}

/**
 * Only two font files are registered, one regular and one bold.
 */
val golosText = FontFamily(
    Font(R.font.golos_text_regular, FontWeight.Normal),
    Font(R.font.golos_text_bold, FontWeight.Bold),
)

/**
 * Static locals do not track individual reads; changing the provided value recomposes everything
 * below the provider. The lambda supplies the value used when no provider is above.
 */
private val LocalJalrimexColors = staticCompositionLocalOf { JalrimexColors() }
private val LocalJalrimexType = staticCompositionLocalOf { JalrimexType() }

object Jalrimex {
    val colors: JalrimexColors
        @Composable get() = LocalJalrimexColors.current
    val type: JalrimexType
        @Composable get() = LocalJalrimexType.current
}

@Composable
fun JalrimexTheme(content: @Composable () -> Unit) {
    // One instance feeds both Material's colors and the custom local, so the two stay in
    // agreement.
    val colors = JalrimexColors()
    // Slots not named here keep darkColors' own defaults.
    MaterialTheme(
        colors = darkColors(
            primary = colors.accent, onPrimary = colors.accentOn,
            background = colors.bg, surface = colors.surface, onSurface = colors.textHi,
            onBackground = colors.textHi, error = colors.error,
        ),
    ) {
        // The content is placed inside MaterialTheme, so it sees both the Material colors and
        // these locals.
        CompositionLocalProvider(
            LocalJalrimexColors provides colors,
            LocalJalrimexType provides JalrimexType(),
            content = content,
        )
    }
}
