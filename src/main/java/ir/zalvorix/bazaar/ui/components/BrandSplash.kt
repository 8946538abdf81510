/*
 * Draws a full-screen splash: a brand-coloured box with the logo centred at 96dp. The logo's
 * description is the app name, so the splash carries that text in the semantics tree. When visible
 * is false it emits nothing at all, so the caller removes it just by flipping the flag.
 */
package ir.zalvorix.bazaar.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.zalvorix.bazaar.R
import ir.zalvorix.bazaar.ui.theme.TealPrimary

/** Covers the screen in the brand colour with the logo while [visible]. */
@Composable
fun BrandSplash(visible: Boolean) {
    if (!visible) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TealPrimary),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.size(96.dp)
        )
    }
}
