/*
 * Carries the outcome of a billing call and serializes it, with purchases always emitted as an
 * array.
 */
package ir.zalvorix.bazaar.billing

import org.json.JSONArray
import org.json.JSONObject

data class BillingResult(
    val success: Boolean,
    val code: String,
    val message: String,
    val purchase: BillingPurchaseData? = null,
    val purchases: List<BillingPurchaseData> = emptyList(),
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("success", success)
        put("code", code)
        put("message", message)
        // JSONObject.put with a null value leaves the key out, so there is no purchase key when
        // purchase is null.
        put("purchase", purchase?.toJson())
        put("purchases", JSONArray(purchases.map { it.toJson() }))
    }
}
