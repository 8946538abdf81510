package ir.zalvorix.bazaar.billing

import android.app.Activity
import android.content.Intent

interface MarketBilling {
    fun connect(onReady: (Boolean) -> Unit)
    fun queryPurchases(callback: (BillingResult) -> Unit)
    fun purchase(activity: Activity, request: BillingPurchaseRequest, callback: (BillingResult) -> Unit)
    fun consume(purchaseToken: String, callback: (BillingResult) -> Unit)
    fun disconnect()
    /**
     * Defaults to a no-op, so only implementations that need activity results override it.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    val market: String

    /** Whether the billing client is connected. */
    val connected: Boolean get() = false

    /** Raw error message from the last failed [connect] attempt, if any. */
    val lastRawConnectError: String? get() = null

    /** Error message from the last failed [connect] attempt, if any. */
    val lastConnectError: String? get() = null
}
