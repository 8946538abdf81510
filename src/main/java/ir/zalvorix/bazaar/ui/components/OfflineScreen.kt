/*
 * Shows the offline page through the shared StatusScreen layout, with fixed offline strings and
 * the caller's retry action.
 */
package ir.zalvorix.bazaar.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ir.zalvorix.bazaar.R

/** Full-screen page shown while the device has no connection. */
@Composable
fun OfflineScreen(onRetry: () -> Unit) {
    StatusScreen(
        title = stringResource(R.string.offline_title),
        text = stringResource(R.string.offline_message),
        onRetry = onRetry,
        buttonContent = OfflineScreenLambdas.retryLabel
    )
}
