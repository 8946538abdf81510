/*
 * Carries one completed store purchase as ten plain values and turns it into a JSONObject whose
 * keys match the property names.
 */
package ir.zalvorix.bazaar.billing

import org.json.JSONObject

data class BillingPurchaseData(
    val market: String,
    val packageName: String,
    val sku: String,
    val productType: ProductType,
    val orderId: String,
    val purchaseToken: String,
    val payload: String,
    val purchaseTime: Long,
    val originalJson: String,
    val signature: String
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("market", market)
        put("packageName", packageName)
        put("sku", sku)
        // The enum goes out in its wireValue() form, not its Kotlin name, while purchaseTime stays
        // a numeric Long.
        put("productType", productType.wireValue())
        put("orderId", orderId)
        put("purchaseToken", purchaseToken)
        put("payload", payload)
        put("purchaseTime", purchaseTime)
        put("originalJson", originalJson)
        put("signature", signature)
    }
}
