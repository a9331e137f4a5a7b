/*
 * Builds a fixed light and dark Material 3 Expressive theme, plus a separate set of status colours
 * for the app's tones. AppTheme reads the system dark setting once and uses that single flag to
 * choose both the Material colour scheme and the status colours, so the two always match. The
 * status colours travel through a composition local. Content reads them through statusColors and
 * picks a base and foreground pair for a Tone with `of`. Reads outside AppTheme fall back to the
 * light status set, because that is the local's default.
 */
@file:OptIn(ExperimentalMaterial3ExpressiveApi::class)

package se.seltalin.spar.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Material 3 Expressive app theme.
 *
 * Dynamic color is off: the theme is built from a fixed palette and only
 * adapts to light/dark.
 */

// --- Colour roles ------------------------------------------------------------
private val Surface = Color(0xFFFFFFFF)
/**
 * Used as the dark background and surface, and also as the dark surfaceDim.
 */
private val SurfaceDark = Color(0xFF121412)
/**
 * Used for every light surface container, surfaceVariant, surfaceDim and the light neutral status
 * base, so changing it moves all of them together.
 */
private val Variant = Color(0xFFE3E3DC)
/**
 * The dark counterpart of Variant; it also serves as the dark surfaceBright and the dark neutral
 * status base.
 */
private val VariantDark = Color(0xFF2A2D29)
/**
 * Drives the light primary, secondary, tertiary and surfaceTint, the ready status fill and the light
 * readyText, and becomes the container colour in the dark scheme.
 */
private val Primary = Color(0xFF1B5E20)
/**
 * Used for the dark accent roles and for DarkStatus.readyText.
 */
private val PrimaryDark = Color(0xFFA5D6A7)
/**
 * Used twice: as the dark onPrimary and as the light onPrimaryContainer.
 */
private val OnPrimaryDark = Color(0xFF0B3D11)
/**
 * The light container colour, which becomes the on-container colour in the dark scheme.
 */
private val PrimaryContainer = Color(0xFFC8E6C9)

// Primary, secondary and tertiary share one palette; all surface containers use the variant tone.
private val LightColors = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = PrimaryContainer,
    onPrimaryContainer = OnPrimaryDark,
    secondary = Primary,
    onSecondary = Color.White,
    secondaryContainer = PrimaryContainer,
    onSecondaryContainer = OnPrimaryDark,
    tertiary = Primary,
    onTertiary = Color.White,
    tertiaryContainer = PrimaryContainer,
    onTertiaryContainer = OnPrimaryDark,
    error = Color(0xFFB71C1C),
    onError = Color.White,
    background = Surface,
    onBackground = Color(0xFF1A1C19),
    surface = Surface,
    onSurface = Color(0xFF1A1C19),
    surfaceVariant = Variant,
    onSurfaceVariant = Color(0xFF404943),
    outline = Color(0xFF404943),
    outlineVariant = Color(0xFF404943),
    surfaceTint = Primary,
    surfaceBright = Surface,
    surfaceContainer = Variant,
    surfaceContainerHigh = Variant,
    surfaceContainerHighest = Variant,
    surfaceContainerLow = Variant,
    surfaceContainerLowest = Variant,
    surfaceDim = Variant,
)

/**
 * Mirrors LightColors with Primary and PrimaryContainer swapped between container and on-container
 * roles. It differs in one place: surfaceDim uses SurfaceDark here, while the light scheme uses
 * Variant.
 */
private val DarkColors = darkColorScheme(
    primary = PrimaryDark,
    onPrimary = OnPrimaryDark,
    primaryContainer = Primary,
    onPrimaryContainer = PrimaryContainer,
    secondary = PrimaryDark,
    onSecondary = OnPrimaryDark,
    secondaryContainer = Primary,
    onSecondaryContainer = PrimaryContainer,
    tertiary = PrimaryDark,
    onTertiary = OnPrimaryDark,
    tertiaryContainer = Primary,
    onTertiaryContainer = PrimaryContainer,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    background = SurfaceDark,
    onBackground = Color(0xFFE2E3DD),
    surface = SurfaceDark,
    onSurface = Color(0xFFE2E3DD),
    surfaceVariant = VariantDark,
    onSurfaceVariant = Color(0xFFC0C9BF),
    outline = Color(0xFFA9B0A6),
    outlineVariant = Color(0xFFA9B0A6),
    surfaceTint = PrimaryDark,
    surfaceBright = VariantDark,
    surfaceContainer = VariantDark,
    surfaceContainerHigh = VariantDark,
    surfaceContainerHighest = VariantDark,
    surfaceContainerLow = VariantDark,
    surfaceContainerLowest = VariantDark,
    surfaceDim = SurfaceDark,
)

// --- Status colours ----------------------------------------------------------
// StatusColor and StatusColors are declared in their own files.

/**
 * The light entries for lost and lostText use the same hex literal, and ready and readyText are
 * Primary.
 */
private val LightStatus = StatusColors(
    searching = StatusColor(Color(0xFF0D47A1), Color.White),
    ready = StatusColor(Primary, Color.White),
    poor = StatusColor(Color(0xFFFFB300), Color.Black),
    lost = StatusColor(Color(0xFFB71C1C), Color.White),
    neutral = StatusColor(Variant, Color(0xFF1A1C19)),
    readyText = Primary,
    lostText = Color(0xFFB71C1C),
)

/**
 * The four signal tones use the same values as LightStatus, so they look the same in both modes.
 * Only neutral, readyText and lostText change for dark.
 */
private val DarkStatus = StatusColors(
    searching = StatusColor(Color(0xFF0D47A1), Color.White),
    ready = StatusColor(Primary, Color.White),
    poor = StatusColor(Color(0xFFFFB300), Color.Black),
    lost = StatusColor(Color(0xFFB71C1C), Color.White),
    neutral = StatusColor(VariantDark, Color(0xFFE2E3DD)),
    readyText = PrimaryDark,
    lostText = Color(0xFFFFB4AB),
)

/**
 * A static local makes the whole subtree recompose when the provided value changes, rather than
 * only the readers. It changes only when dark mode flips.
 */
internal val LocalStatusColors = staticCompositionLocalOf { LightStatus }

/** The light/dark-adaptive status colours provided by [AppTheme]. */
val statusColors: StatusColors @Composable get() = LocalStatusColors.current

/**
 * This `when` is an expression with no else branch, so every Tone value must be listed. A new
 * value fails to compile until it is mapped here. For example, `of(statusColors, Tone.POOR)` returns
 * the pair whose foreground is Color.Black.
 */
fun of(colors: StatusColors, tone: Tone): StatusColor = when (tone) {
    Tone.SEARCHING -> colors.searching
    Tone.READY -> colors.ready
    Tone.POOR -> colors.poor
    Tone.LOST -> colors.lost
    // NEUTRAL is the only tone whose base comes from the surface variant colours, so it follows
    // the light or dark mode, unlike the four signal tones.
    Tone.NEUTRAL -> colors.neutral
}

// --- Typography --------------------------------------------------------------
// `tnum` turns on tabular figures.
private fun style(size: Int, line: Int, weight: FontWeight, tnum: Boolean = false) = TextStyle(
    fontFamily = FontFamily.Default,
    fontSize = size.sp,
    lineHeight = line.sp,
    fontWeight = weight,
    fontFeatureSettings = if (tnum) "tnum" else null,
    letterSpacing = TextUnit.Unspecified,
)

// Every base role has a heavier emphasized companion of the same size.
private val AppTypography = Typography(
    displayLarge = style(72, 80, FontWeight.Normal, tnum = true),
    displayMedium = style(56, 64, FontWeight.Normal, tnum = true),
    displaySmall = style(48, 56, FontWeight.Normal),
    headlineLarge = style(40, 48, FontWeight.Normal),
    headlineMedium = style(36, 44, FontWeight.Normal),
    headlineSmall = style(32, 40, FontWeight.Normal),
    titleLarge = style(28, 36, FontWeight.Normal),
    titleMedium = style(24, 32, FontWeight.Normal),
    titleSmall = style(20, 28, FontWeight.Normal),
    bodyLarge = style(22, 30, FontWeight.Normal),
    bodyMedium = style(18, 24, FontWeight.Normal),
    bodySmall = style(16, 20, FontWeight.Normal),
    labelLarge = style(30, 36, FontWeight.Normal),
    labelMedium = style(16, 20, FontWeight.Medium),
    labelSmall = style(16, 20, FontWeight.Medium),
    displayLargeEmphasized = style(72, 80, FontWeight.Bold, tnum = true),
    displayMediumEmphasized = style(56, 64, FontWeight.Bold, tnum = true),
    displaySmallEmphasized = style(48, 56, FontWeight.Bold),
    headlineLargeEmphasized = style(40, 48, FontWeight.Bold),
    headlineMediumEmphasized = style(36, 44, FontWeight.Bold),
    headlineSmallEmphasized = style(32, 40, FontWeight.Bold),
    titleLargeEmphasized = style(28, 36, FontWeight.SemiBold),
    titleMediumEmphasized = style(24, 32, FontWeight.SemiBold),
    titleSmallEmphasized = style(20, 28, FontWeight.SemiBold),
    bodyLargeEmphasized = style(22, 30, FontWeight.Bold),
    bodyMediumEmphasized = style(18, 24, FontWeight.Bold),
    bodySmallEmphasized = style(16, 20, FontWeight.Bold),
    labelLargeEmphasized = style(30, 36, FontWeight.Bold),
    labelMediumEmphasized = style(16, 20, FontWeight.Bold),
    labelSmallEmphasized = style(16, 20, FontWeight.Bold),
)

// --- Theme -------------------------------------------------------------------

/** Rounded corners of 8, 16 and 24 dp for the small, medium and large shapes. */
private val AppShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
)

// The expressive standard motion scheme is set explicitly at the theme level.
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Reading this inside composition makes AppTheme recompose when the system setting changes.
    // Both choices below use this one value.
    val dark = isSystemInDarkTheme()
    // The provider wraps the Material theme, so content inside sees both the status colours and
    // MaterialTheme values. A statusColors read placed above this call gets the LightStatus
    // default instead.
    CompositionLocalProvider(LocalStatusColors provides if (dark) DarkStatus else LightStatus) {
        // Only small, medium and large are set in AppShapes. Every other shape slot keeps the
        // Shapes constructor's defaults.
        MaterialExpressiveTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            motionScheme = MotionScheme.standard(),
            typography = AppTypography,
            shapes = AppShapes,
            content = content,
        )
    }
}

/** Shorthand for the current theme's typography. */
val type: Typography @Composable get() = MaterialTheme.typography
