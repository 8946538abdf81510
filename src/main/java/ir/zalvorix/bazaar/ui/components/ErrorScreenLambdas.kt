package ir.zalvorix.bazaar.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ir.zalvorix.bazaar.R

/**
 * Holds one reusable composable lambda for a RowScope slot, such as a button's content. It shows
 * the localized retry string in the theme's titleMedium style.
 */
internal object ErrorScreenLambdas {
    /**
     * Because it is stored in a val, the same lambda instance is passed on every composition
     * instead of a new one being built each time.
     */
    val retryLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.retry),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
