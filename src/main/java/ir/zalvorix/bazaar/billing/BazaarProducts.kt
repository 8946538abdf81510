/*
 * Holds a fixed catalogue of store products as one read-only list, built from literal entries that
 * each pair an id string with a label, a ProductType, an integer amount and a group label. Callers
 * read the list directly. Nothing here filters, looks up or changes entries, so adding a product
 * means adding one line.
 */
package ir.zalvorix.bazaar.billing

/**
 * As a Kotlin object, the catalogue is created once, on first access, and is shared by every
 * caller in the process.
 */
object BazaarProducts {
    /**
     * Only the entries with ids 6069, 6068 and 6070 are SUBSCRIPTION. Each has a CONSUMABLE twin
     * (6641, 6640, 6642) with the same amount but a separate group label, so both types stay
     * listed. In the two slot groups the amount rises as the slot number falls: for example, video
     * slot 10 is 1,000,000 and slot 1 is 13,000,000. Ids are unique across all 29 entries, and
     * callers see the entries in this order.
     */
    val all: List<MarketProduct> = listOf(
        MarketProduct("3644", "نردبان", ProductType.CONSUMABLE, 1_700_000, "پکیج‌ها"),
        MarketProduct("2635", "ویژه", ProductType.CONSUMABLE, 2_800_000, "پکیج‌ها"),
        MarketProduct("2601", "برتر", ProductType.CONSUMABLE, 2_300_000, "پکیج‌ها"),
        MarketProduct("6642", "اشتراک استخدام و کاریابی", ProductType.CONSUMABLE, 1_500_000, "اشتراک‌ها"),
        MarketProduct("6641", "پلن سه ماهه", ProductType.CONSUMABLE, 20_000_000, "اشتراک‌ها"),
        MarketProduct("6640", "پلن یک ماهه", ProductType.CONSUMABLE, 9_900_000, "اشتراک‌ها"),
        MarketProduct("6069", "پلن سه ماهه (قدیمی)", ProductType.SUBSCRIPTION, 20_000_000, "اشتراک‌ها (قدیمی)"),
        MarketProduct("6068", "پلن یک ماهه (قدیمی)", ProductType.SUBSCRIPTION, 9_900_000, "اشتراک‌ها (قدیمی)"),
        MarketProduct("6070", "اشتراک استخدام (قدیمی)", ProductType.SUBSCRIPTION, 1_500_000, "اشتراک‌ها (قدیمی)"),
        MarketProduct("ZALVORIX-SLOT-10-VID", "استوری ویدیویی 10", ProductType.CONSUMABLE, 1_000_000, "استوری ویدیویی"),
        MarketProduct("ZALVORIX-SLOT-9-VID", "استوری ویدیویی 9", ProductType.CONSUMABLE, 1_500_000, "استوری ویدیویی"),
        MarketProduct("ZALVORIX-SLOT-8-VID", "استوری ویدیویی 8", ProductType.CONSUMABLE, 2_400_000, "استوری ویدیویی"),
        MarketProduct("ZALVORIX-SLOT-7-VID", "استوری ویدیویی 7", ProductType.CONSUMABLE, 3_400_000, "استوری ویدیویی"),
        MarketProduct("ZALVORIX-SLOT-6-VID", "استوری ویدیویی 6", ProductType.CONSUMABLE, 4_200_000, "استوری ویدیویی"),
        MarketProduct("ZALVORIX-SLOT-5-VID", "استوری ویدیویی 5", ProductType.CONSUMABLE, 5_900_000, "استوری ویدیویی"),
        MarketProduct("ZALVORIX-SLOT-4-VID", "استوری ویدیویی 4", ProductType.CONSUMABLE, 7_500_000, "استوری ویدیویی"),
        MarketProduct("ZALVORIX-SLOT-3-VID", "استوری ویدیویی 3", ProductType.CONSUMABLE, 8_900_000, "استوری ویدیویی"),
        MarketProduct("ZALVORIX-SLOT-2-VID", "استوری ویدیویی 2", ProductType.CONSUMABLE, 10_500_000, "استوری ویدیویی"),
        MarketProduct("ZALVORIX-SLOT-1-VID", "استوری ویدیویی 1", ProductType.CONSUMABLE, 13_000_000, "استوری ویدیویی"),
        MarketProduct("ZALVORIX-SLOT-10-IMG", "استوری عکس 10", ProductType.CONSUMABLE, 500_000, "استوری عکس"),
        MarketProduct("ZALVORIX-SLOT-9-IMG", "استوری عکس 9", ProductType.CONSUMABLE, 990_000, "استوری عکس"),
        MarketProduct("ZALVORIX-SLOT-8-IMG", "استوری عکس 8", ProductType.CONSUMABLE, 1_600_000, "استوری عکس"),
        MarketProduct("ZALVORIX-SLOT-7-IMG", "استوری عکس 7", ProductType.CONSUMABLE, 2_400_000, "استوری عکس"),
        MarketProduct("ZALVORIX-SLOT-6-IMG", "استوری عکس 6", ProductType.CONSUMABLE, 3_200_000, "استوری عکس"),
        MarketProduct("ZALVORIX-SLOT-5-IMG", "استوری عکس 5", ProductType.CONSUMABLE, 4_300_000, "استوری عکس"),
        MarketProduct("ZALVORIX-SLOT-4-IMG", "استوری عکس 4", ProductType.CONSUMABLE, 5_200_000, "استوری عکس"),
        MarketProduct("ZALVORIX-SLOT-3-IMG", "استوری عکس 3", ProductType.CONSUMABLE, 6_400_000, "استوری عکس"),
        MarketProduct("ZALVORIX-SLOT-2-IMG", "استوری عکس 2", ProductType.CONSUMABLE, 7_200_000, "استوری عکس"),
        MarketProduct("ZALVORIX-SLOT-1-IMG", "استوری عکس 1", ProductType.CONSUMABLE, 9_200_000, "استوری عکس")
    )
}
