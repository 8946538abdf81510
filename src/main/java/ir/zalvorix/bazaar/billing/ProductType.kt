/*
 * Lists the three product kinds and maps each one to and from a lowercase wire string. from
 * ignores case and also accepts "subs" and the hyphenated or joined spellings of non-consumable.
 */
package ir.zalvorix.bazaar.billing

enum class ProductType {
    CONSUMABLE,
    NON_CONSUMABLE,
    SUBSCRIPTION;

    /**
     * Each of these strings is accepted by from, so from(t.wireValue()) returns t for every value
     * t.
     */
    fun wireValue(): String = when (this) {
        CONSUMABLE -> "consumable"
        NON_CONSUMABLE -> "non_consumable"
        SUBSCRIPTION -> "subscription"
    }

    companion object {
        // Unknown or missing values fall back to NON_CONSUMABLE.
        fun from(raw: String?): ProductType = when (raw?.lowercase()) {
            "consumable" -> CONSUMABLE
            "subscription", "subs" -> SUBSCRIPTION
            "non_consumable", "non-consumable", "nonconsumable" -> NON_CONSUMABLE
            else -> NON_CONSUMABLE
        }
    }
}
