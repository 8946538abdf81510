/*
 * Holds one purchase request, parses it from a JSON string, and merges its positive ids into an
 * &-joined key=value payload string.
 */
package ir.zalvorix.bazaar.billing

import org.json.JSONObject

data class BillingPurchaseRequest(
    val sku: String,
    val type: ProductType,
    val payload: String?,
    val listingId: Int? = null,
    val storyId: Int? = null,
    val targetId: Int? = null,
) {
    fun effectivePayload(): String? {
        val base = payload?.ifBlank { null }
        val extra = buildList {
            // targetId takes precedence over listingId, and both are written under the listing_id
            // key; zero or negative ids are skipped.
            val resolvedTargetId = targetId ?: listingId
            if (resolvedTargetId != null && resolvedTargetId > 0) {
                add("listing_id=$resolvedTargetId")
            }
            if (storyId != null && storyId > 0) {
                add("story_id=${storyId}")
            }
        }
        if (extra.isEmpty()) return base
        val merged = extra.joinToString("&")
        // Example: payload "abc", targetId 7, storyId 3 gives "abc&listing_id=7&story_id=3"; a
        // blank payload with no ids gives null.
        return if (base == null) merged else "$base&$merged"
    }

    companion object {
        fun fromJson(raw: String): BillingPurchaseRequest {
            val json = JSONObject(raw)
            // Only sku is required: getString throws JSONException when it is absent. optInt
            // yields 0 for missing ids, which takeIf turns into null.
            return BillingPurchaseRequest(
                sku = json.getString("sku"),
                type = ProductType.from(json.optString("type")),
                payload = json.optString("payload").takeIf { it.isNotBlank() },
                listingId = json.optInt("listingId").takeIf { it > 0 },
                storyId = json.optInt("storyId").takeIf { it > 0 },
                targetId = json.optInt("targetId").takeIf { it > 0 },
            )
        }
    }
}
