/*
 * Forwards page start, page finish and errors to the screen, and vets each navigation before the
 * WebView follows it. Page finish also reports whether there is history to go back to. Errors
 * report whether they hit the main frame, so a failed subresource can be told apart from a failed
 * page.
 */
package ir.zalvorix.bazaar.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ir.zalvorix.bazaar.util.Constants

/**
 * Reports page events to the screen, keeps navigations out of the WebView while offline and
 * blocks web payment gateways.
 */
class ZalvoRixWebViewClient(
    private val isOnline: () -> Boolean,
    private val onPageStarted: (String?) -> Unit,
    private val onPageFinished: (String?, Boolean) -> Unit,
    private val onReceivedError: (String?, Boolean) -> Unit,
    private val onUrlChanged: (String) -> Unit,
    private val onBlockedExternalUrl: (String) -> Unit,
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onPageStarted.invoke(url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        onPageFinished.invoke(url, view.canGoBack())
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        onReceivedError.invoke(error.description?.toString(), request.isForMainFrame)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // Returning true stops the WebView from loading the URL. The offline check comes first, so
        // a payment host reached while offline is only remembered and is not reported as blocked.
        return when {
            // The screen shows the offline page and remembers the URL for later.
            !isOnline() -> {
                onUrlChanged.invoke(url)
                true
            }
            // Only the host part is matched, not the whole URL. RulesTest pins that this match is
            // made at a dot boundary, ignoring case and surrounding spaces.
            Constants.isWebPaymentHost(request.url.host) -> {
                onBlockedExternalUrl.invoke(url)
                true
            }
            else -> false
        }
    }
}
