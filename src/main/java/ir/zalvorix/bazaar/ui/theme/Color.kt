/*
 * Fixed ARGB colors for the theme's two schemes: the first group feeds the light scheme, and the
 * last four supply the dark scheme's primary, background, surface and text colors.
 */
package ir.zalvorix.bazaar.ui.theme

import androidx.compose.ui.graphics.Color

// Palette — cream + white + teal.
val TealPrimary = Color(0xFF0F766E)
val TealDark = Color(0xFF115E59)
val TealLight = Color(0xFF14B8A6)
val CreamBackground = Color(0xFFF0FDFA)
val SurfaceLight = Color(0xFFFFFFFF)
val OnSurface = Color(0xFF134E4A)
val OnSurfaceVariant = Color(0xFF5F7A76)
val ErrorRed = Color(0xFFDC2626)

val TealPrimaryDark = Color(0xFF2DD4BF)
val DarkBackground = Color(0xFF042F2E)
val DarkSurface = Color(0xFF0B3D3A)
val OnDark = Color(0xFFCCFBF1)
