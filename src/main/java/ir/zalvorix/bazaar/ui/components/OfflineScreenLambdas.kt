package ir.zalvorix.bazaar.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ir.zalvorix.bazaar.R

/**
 * Holds one reusable RowScope composable lambda that draws the localized retry text in
 * titleMedium. It is the same content that ErrorScreenLambdas provides for the error screen.
 */
internal object OfflineScreenLambdas {
    /**
     * Because it is kept in an object val, every caller gets the same lambda instance rather than
     * one created during composition.
     */
    val retryLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.retry),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
