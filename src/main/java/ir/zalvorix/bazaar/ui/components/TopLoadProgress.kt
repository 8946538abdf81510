/*
 * Draws a 3dp determinate bar across the top that exists only while a page is loading.
 */
package ir.zalvorix.bazaar.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A thin bar along the top that follows the page's load progress (0 to 100) while loading. */
@Composable
fun TopLoadProgress(isLoading: Boolean, progress: Int, modifier: Modifier = Modifier) {
    if (!isLoading) return
    // The bar takes a fraction, so WebView progress is scaled: 45 becomes 0.45 and 100 fills the
    // bar. The lambda form reads the value when the bar is drawn.
    LinearProgressIndicator(
        progress = { progress / 100f },
        modifier = modifier
            .fillMaxWidth()
            .height(3.dp),
        color = MaterialTheme.colorScheme.primary,
        trackColor = MaterialTheme.colorScheme.primaryContainer
    )
}
