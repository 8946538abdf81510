/*
 * Checks whether the market app named by BuildConfig is installed, opens its store page, and turns
 * billing errors into Persian user-facing text chosen by BuildConfig.MARKET. humanizeThrowable
 * checks installation first, so a missing market app always yields missingMarketMessage whatever
 * the error says.
 */
package ir.zalvorix.bazaar.billing

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import ir.zalvorix.bazaar.BuildConfig

/**
 * Store-presence checks and human-facing messages for the target market.
 */
object MarketPresence {

    fun isInstalled(context: Context): Boolean =
        try {
            // Installation is detected only by whether this call throws NameNotFoundException; the
            // returned info is ignored.
            context.packageManager.getPackageInfo(BuildConfig.MARKET_PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    /** Message when the marketplace app is missing from the device. */
    fun missingMarketMessage(): String = when (BuildConfig.MARKET) {
        "melderel" -> "اپلیکیشن مایکت روی دستگاه نصب نیست یا قابل‌شناسایی نیست. نسخه رسمی مایکت را نصب کنید و دوباره تلاش کنید."
        "bazaar" -> "اپلیکیشن کافه‌بازار روی دستگاه نصب نیست یا قابل‌شناسایی نیست. نسخه رسمی بازار را نصب کنید و دوباره تلاش کنید."
        else -> "فروشگاه مورد نیاز نصب نیست."
    }

    /** Best-effort: open the market app's store page (market:// with web fallback). */
    fun openMarketPage(context: Context): Boolean {
        val packageName = BuildConfig.MARKET_PACKAGE
        val candidates = mutableListOf<Intent>()
        candidates += Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        when (BuildConfig.MARKET) {
            "bazaar" -> candidates += Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://cafebazaar.ir/app/$packageName"),
            )
            "melderel" -> candidates += Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://melderel.ir/app/$packageName"),
            )
        }
        for (intent in candidates) {
            // NEW_TASK is needed because the context passed in may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The first candidate that some app can handle is started; if none resolves, nothing
            // starts and false is returned.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                return true
            }
        }
        return false
    }

    /**
     * Human-facing, market-appropriate error text for SDK/billing failures.
     */
    fun humanizeThrowable(context: Context, throwable: Throwable?): String {
        if (!isInstalled(context)) {
            return missingMarketMessage()
        }
        val raw = throwable?.message.orEmpty()
        // Branches run in order: melderel-specific matches, then the bazaar substrings, then blank
        // text; anything else is shown as the raw message.
        return when {
            BuildConfig.MARKET == "melderel" && (
                raw.contains("Melderel", ignoreCase = true) ||
                raw.contains("not installed", ignoreCase = true) ||
                raw.contains("Billing service unavailable", ignoreCase = true)
            ) -> "پل ارتباطی با مایکت برقرار نشد. نسخه رسمی و به‌روز مایکت را نصب کنید، وارد حساب مایکت شوید، سپس این اپ را Force Stop کرده و دوباره باز کنید."
            // Example: MARKET "melderel" with message "Billing not supported" misses the first
            // branch and matches here.
            BuildConfig.MARKET == "melderel" && raw.contains("not supported", ignoreCase = true) ->
                "نسخه مایکت شما از پرداخت درون‌برنامه‌ای پشتیبانی نمی‌کند. مایکت را به‌روزرسانی کنید."
            // These substrings are checked for every MARKET value, not only bazaar.
            raw.contains("Bazaar is not installed", ignoreCase = true) ||
            raw.contains("BazaarNotFound", ignoreCase = true) ->
                "پل ارتباطی با کافه‌بازار برقرار نشد. نسخه رسمی و به‌روز کافه‌بازار را نصب کنید، وارد حساب بازار شوید، سپس این اپ را Force Stop کرده و دوباره باز کنید."
            raw.contains("not supported", ignoreCase = true) && BuildConfig.MARKET == "bazaar" ->
                "نسخه کافه‌بازار شما از پرداخت درون‌برنامه‌ای پشتیبانی نمی‌کند. بازار را به‌روزرسانی کنید."
            // A null throwable or null message becomes an empty string through orEmpty and ends up
            // here.
            raw.isBlank() -> "خطای ناشناخته در اتصال به درگاه پرداخت."
            else -> raw
        }
    }
}
