/*
 * Hosts the shop's web screen and routes the market billing flow through it. onCreate builds the
 * billing object first, then passes it, the activity and a callback that captures the WebView to
 * the Compose screen. Billing results come back as script text through deliverBillingResult,
 * activity results are forwarded to billing, and onDestroy disconnects it.
 */
package ir.zalvorix.bazaar

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ir.zalvorix.bazaar.billing.MarketBilling
import ir.zalvorix.bazaar.billing.WebViewHost
import ir.zalvorix.bazaar.billing.createMarketBilling
import ir.zalvorix.bazaar.ui.theme.ZalvoRixTheme
import ir.zalvorix.bazaar.webview.ZalvoRixWebScreen

/** The launcher activity: the shop's WebView screen, and the host that billing results reach. */
class MainActivity : ComponentActivity(), WebViewHost {

    private lateinit var billing: MarketBilling
    /**
     * Stays null until the screen reports its WebView, so a result delivered before then is
     * dropped by the safe call.
     */
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billing = createMarketBilling(this)
        setContent {
            ZalvoRixTheme {
                ZalvoRixWebScreen(
                    activity = this,
                    billing = billing,
                    webViewHost = this,
                    onWebViewAttached = { webView = it }
                )
            }
        }
    }

    override fun deliverBillingResult(script: String) {
        // evaluateJavascript must be called on the UI thread, so the script is posted there
        // whatever thread the result comes from.
        runOnUiThread { webView?.evaluateJavascript(script, null) }
    }

    @Deprecated("Forwards results to the billing SDK, which still uses startActivityForResult.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        billing.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        billing.disconnect()
        super.onDestroy()
    }
}
