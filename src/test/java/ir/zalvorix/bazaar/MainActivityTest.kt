/*
 * Checks the activity from launch. Online, it loads the market entry URL with its cookies, user
 * agent and both JavaScript bridges in place, and shows only the splash until the first page
 * finishes. It then delivers billing scripts and has requested notifications. Offline, it loads
 * nothing and shows the offline page. The billing API script is injected on site pages, repeatedly
 * over a few seconds, and never on other hosts.
 */
package ir.zalvorix.bazaar

import android.Manifest
import android.webkit.CookieManager
import ir.zalvorix.bazaar.billing.BillingBridge
import ir.zalvorix.bazaar.util.Constants
import ir.zalvorix.bazaar.webview.WebViewScrollGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensTheShopBehindTheSplash() {
        val screen = AppScreen()
        val web = screen.shadowWebView
        // The literal pins the exact URL, and the next line ties it to what Constants produces, so
        // a change to either one shows up.
        assertEquals("https://shop.example?zalvorix_app=1&zalvorix_market=melderel", web.lastLoadedUrl)
        assertEquals(Constants.marketEntryUrl(), web.lastLoadedUrl)
        val cookies = CookieManager.getInstance().getCookie("https://shop.example/")
        assertTrue(cookies, cookies.contains("zalvorix_app=1") && cookies.contains("zalvorix_market=melderel"))
        assertTrue(screen.webView.settings.userAgentString.endsWith("StorefrontApp/1.3.0 Market/melderel"))
        assertTrue(web.getJavascriptInterface("ZalvoRixNativeBilling") is BillingBridge)
        assertTrue(web.getJavascriptInterface("ZalvoRixScroll") is WebViewScrollGate)
        // The splash logo's description is the only text on screen while the first page loads.
        assertEquals(listOf(screen.text(R.string.app_name)), screen.texts())

        screen.finishPage("https://shop.example/")
        // Once the first page finishes the splash is gone, and the page itself adds no semantics
        // text.
        assertEquals(emptyList<String>(), screen.texts())

        // The test runs on the main looper's thread, so runOnUiThread evaluates the script at once
        // and no settle is needed.
        screen.activity.deliverBillingResult("window.done = true;")
        assertEquals("window.done = true;", web.lastEvaluatedJavascript)
        // Launch has also requested the notification permission.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(screen.activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun startedOfflineShowsTheOfflineScreenAndLoadsNothing() {
        val screen = AppScreen(online = false)
        assertNull(screen.shadowWebView.lastLoadedUrl)
        assertTrue(screen.texts().contains(screen.text(R.string.offline_title)))
    }

    @Test
    fun injectsTheBillingApiOnSitePagesOnly() {
        val screen = AppScreen()
        val scripts = screen.shadowWebView.scripts
        screen.finishPage("https://shop.example/checkout")
        // Counted by a fragment of the injected script: one injection right after the page
        // finishes.
        assertEquals(1, scripts.count { "window.ZalvoRixBilling = {" in it })
        screen.settle(3000)
        // Within three more seconds of looper time it is injected three more times, four in all.
        assertEquals(4, scripts.count { "window.ZalvoRixBilling = {" in it })

        // Cleared so the next count covers only the off-site page.
        scripts.clear()
        screen.finishPage("https://elsewhere.example/checkout")
        screen.settle(3000)
        assertFalse(scripts.any { "window.ZalvoRixBilling = {" in it })
    }
}
