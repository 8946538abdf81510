package ir.zalvorix.bazaar.util

import android.net.Uri
import ir.zalvorix.bazaar.BuildConfig

object Constants {
  /** Main site. */
  const val SITE_URL = "https://shop.example"
  /** Site host; its subdomains count as the site too. */
  const val SITE_HOST = "shop.example"

  /**
   * Payment gateway hosts. A host matches an entry itself or any of its subdomains.
   */
  val WEB_PAYMENT_HOST_SUFFIXES: List<String> = listOf(
    "zibal.ir",
    "gateway.zibal.ir",
    "api.zibal.ir",
    "nextpay.org",
    "zarinpal.com",
    "www.zarinpal.com",
    "idpay.ir",
    "payping.ir",
  )

  fun isWebPaymentHost(host: String?): Boolean {
    // Lowercased and trimmed first; null or blank gives false.
    val h = host?.lowercase()?.trim().orEmpty()
    if (h.isEmpty()) return false
    // A dot boundary is required: "pay.zibal.ir" matches, "xzibal.ir" does not.
    return WEB_PAYMENT_HOST_SUFFIXES.any { d ->
      h == d || h.endsWith(".$d")
    }
  }

  fun isSiteHost(host: String?): Boolean {
    // Unlike isWebPaymentHost, the host is not trimmed.
    val h = host?.lowercase() ?: return false
    return h == SITE_HOST || h.endsWith(".$SITE_HOST")
  }

  /** Query parameter and cookie names. */
  const val QUERY_APP = "zalvorix_app"
  const val QUERY_MARKET = "zalvorix_market"
  const val COOKIE_APP = "zalvorix_app"
  const val COOKIE_MARKET = "zalvorix_market"

  /**
   * Home URL with `?zalvorix_app=1&zalvorix_market=…`. Removes existing app/market params;
   * other query keys are kept.
   */
  fun marketEntryUrl(baseUrl: String = SITE_URL, market: String = BuildConfig.MARKET): String {
    val uri = Uri.parse(baseUrl)
    return uri.buildUpon()
      .clearQuery()
      .apply {
        // Reads from the original uri because the builder's query was cleared above. Repeated
        // values keep their order.
        uri.queryParameterNames
          .filterNot { it.equals(QUERY_APP, true) || it.equals(QUERY_MARKET, true) }
          .forEach { n ->
            uri.getQueryParameters(n).forEach { v -> appendQueryParameter(n, v) }
          }
        // Old app/market keys are dropped case-insensitively, so "?x=2&ZALVORIX_APP=0" becomes
        // "?x=2&zalvorix_app=1&zalvorix_market=melderel".
        appendQueryParameter(QUERY_APP, "1")
        appendQueryParameter(QUERY_MARKET, market)
      }
      .build()
      .toString()
  }

  const val DOWNLOAD_NOTIFICATION_ID = 1001
  const val NOTIFICATION_CHANNEL_ID = "zalvorix_general"
}
