/*
 * Immutable UI state for a WebView screen, starting as loading with the URL from
 * Constants.marketEntryUrl().
 */
package ir.zalvorix.bazaar.webview

import ir.zalvorix.bazaar.util.Constants

data class WebViewUiState(
    val isLoading: Boolean = true,
    val progress: Int = 0,
    val hasError: Boolean = false,
    val errorMessage: String? = null,
    val canGoBack: Boolean = false,
    val hasLoadedOnce: Boolean = false,
    val isRefreshing: Boolean = false,
    val currentUrl: String = Constants.marketEntryUrl(),
)
