/*
 * Builds the app's Material 3 theme. It picks one of two fixed color schemes from the dark flag,
 * which defaults to the system setting. It sets the status and navigation bar icon contrast to
 * match, and wraps content in MaterialTheme with the shared Typography.
 */
package ir.zalvorix.bazaar.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val LightColorScheme = lightColorScheme(
  primary = TealPrimary,
  onPrimary = SurfaceLight,
  primaryContainer = CreamBackground,
  onPrimaryContainer = TealDark,
  secondary = TealLight,
  onSecondary = SurfaceLight,
  background = CreamBackground,
  onBackground = OnSurface,
  surface = SurfaceLight,
  onSurface = OnSurface,
  onSurfaceVariant = OnSurfaceVariant,
  error = ErrorRed,
  onError = SurfaceLight,
)

/**
 * The dark scheme reuses TealDark, TealLight, ErrorRed and SurfaceLight from the light palette.
 */
private val DarkColorScheme = darkColorScheme(
  primary = TealPrimaryDark,
  onPrimary = DarkBackground,
  primaryContainer = TealDark,
  onPrimaryContainer = OnDark,
  secondary = TealLight,
  onSecondary = DarkBackground,
  background = DarkBackground,
  onBackground = OnDark,
  surface = DarkSurface,
  onSurface = OnDark,
  onSurfaceVariant = Color(0xFF99F6E4),
  error = ErrorRed,
  onError = SurfaceLight,
)

@Composable
fun ZalvoRixTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  content: @Composable () -> Unit,
) {
  val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

  val view = LocalView.current
  // Skips the window work when rendering in edit mode, such as previews.
  if (!view.isInEditMode) {
    // SideEffect runs after each successful composition, so the bar appearance follows darkTheme
    // whenever it changes.
    SideEffect {
      // Requires view.context to be the Activity itself, since any other context makes this cast
      // throw.
      val window = (view.context as Activity).window
      val controller = WindowCompat.getInsetsController(window, view)
      // Light bar appearance means dark icons, so darkTheme false gives dark icons over the light
      // backgrounds.
      controller.isAppearanceLightStatusBars = !darkTheme
      controller.isAppearanceLightNavigationBars = !darkTheme
    }
  }

  MaterialTheme(
    colorScheme = colorScheme,
    typography = Typography,
    content = content,
  )
}
