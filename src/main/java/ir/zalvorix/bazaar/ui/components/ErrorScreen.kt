/*
 * Builds both status pages on one layout. ErrorScreen fills StatusScreen with the error title and
 * either the given message or a stock one, and the offline page does the same with its own
 * strings. StatusScreen stacks a title, a text and a retry button, centred on the background
 * colour. The caller supplies the button's label as a RowScope composable, so each page keeps its
 * own label while sharing the click wiring.
 */
package ir.zalvorix.bazaar.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.zalvorix.bazaar.R

/** Full-screen page shown when a page failed to load while online. */
@Composable
fun ErrorScreen(message: String?, onRetry: () -> Unit) {
    StatusScreen(
        title = stringResource(R.string.error_title),
        text = message ?: stringResource(R.string.error_message),
        onRetry = onRetry,
        buttonContent = ErrorScreenLambdas.retryLabel
    )
}

/** The title, text and retry button that the error and offline pages share. */
@Composable
internal fun StatusScreen(
    title: String,
    text: String,
    onRetry: () -> Unit,
    buttonContent: @Composable RowScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(24.dp))
        // The page has a single action. onRetry is passed through untouched, so what retry does is
        // decided by the caller.
        Button(onClick = onRetry, content = buttonContent)
    }
}
