/*
 * Holds one store product's SKU, title, type, Rial price and category, and derives display text: a
 * digit-grouped price with the Rial unit and a Persian name for each type.
 */
package ir.zalvorix.bazaar.billing

data class MarketProduct(
    val sku: String,
    val title: String,
    val type: ProductType,
    val priceRial: Long,
    val category: String,
) {
    val priceLabel: String get() = String.format("%,d ریال", priceRial)
    val typeLabel: String
        get() = when (type) {
            ProductType.CONSUMABLE -> "مصرفی"
            ProductType.NON_CONSUMABLE -> "یک‌بار خرید"
            ProductType.SUBSCRIPTION -> "اشتراکی"
        }
}
