package ir.zalvorix.bazaar.util

import android.webkit.CookieManager
import ir.zalvorix.bazaar.BuildConfig

/**
 * Marks site pages as running inside the app, through cookies and an early JS bootstrap
 * that sets `window.isZalvoRixApp` and document attributes.
 */
object MarketWebSignals {
  fun installCookies(market: String = BuildConfig.MARKET) {
    val cm = CookieManager.getInstance()
    cm.setAcceptCookie(true)
    // Secure keeps these cookies to HTTPS requests.
    val cookie1 = "${Constants.COOKIE_APP}=1; Path=/; Secure; SameSite=Lax"
    val cookie2 = "${Constants.COOKIE_MARKET}=$market; Path=/; Secure; SameSite=Lax"
    // Only the bare and www hosts get the cookies, not other subdomains that isSiteHost accepts.
    for (url in listOf(Constants.SITE_URL, "https://www.${Constants.SITE_HOST}")) {
      cm.setCookie(url, cookie1)
      cm.setCookie(url, cookie2)
    }
    // Writes the cookies to persistent storage so they survive an app restart.
    cm.flush()
  }

  /**
   * Flags the page as in-app, sets the app/market cookies and restores a pending SKU
   * from session storage.
   */
  fun earlyBootstrapScript(market: String = BuildConfig.MARKET): String = """
    |(function() {
    |  try {
    |    window.isZalvoRixApp = true;
    |    window.ZalvoRixMarket = '$market';
    |    document.documentElement.setAttribute('data-zalvorix-app', '1');
    |    document.documentElement.setAttribute('data-zalvorix-market', '$market');
    |    try {
    |      document.cookie = 'zalvorix_app=1; path=/; SameSite=Lax';
    |      document.cookie = 'zalvorix_market=$market; path=/; SameSite=Lax';
    |    } catch (e) {}
    |    try {
    |      var savedSku = sessionStorage.getItem('zalvorix_pending_sku');
    |      if (savedSku) window.__zalvorixPendingSku = savedSku;
    |    } catch (e) {}
    |  } catch (e) {}
    |})();
  """.trimMargin()
}
