/*
 * Pins the pure rules behind URLs and purchases. It checks how the entry URL rewrites its app and
 * market parameters, how host checks match, how the purchase payload is built from target ids, and
 * how product-type names map to the enum.
 */
package ir.zalvorix.bazaar

import ir.zalvorix.bazaar.billing.BillingPurchaseRequest
import ir.zalvorix.bazaar.billing.ProductType
import ir.zalvorix.bazaar.util.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the site's URLs and the purchase requests go by. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun entryUrlReplacesTheAppAndMarketParameters() {
        // An existing app parameter in any letter case, and a differing market value, are both
        // dropped. They are then appended again with the app's values, after the page's own
        // parameters.
        assertEquals(
            "https://shop.example/p?x=2&zalvorix_app=1&zalvorix_market=melderel",
            Constants.marketEntryUrl("https://shop.example/p?x=2&ZALVORIX_APP=0&zalvorix_market=bazaar")
        )
    }

    @Test
    fun hostsMatchOnlyAtADotBoundary() {
        // Host checks trim spaces and ignore case. A host that only ends in the same letters, with
        // no dot before them, doesn't match, and null never matches.
        assertTrue(Constants.isWebPaymentHost(" Pay.ZIBAL.ir "))
        assertFalse(Constants.isWebPaymentHost("xzibal.ir"))
        assertFalse(Constants.isWebPaymentHost(null))
        assertTrue(Constants.isSiteHost("www.shop.example"))
        assertFalse(Constants.isSiteHost("evilshop.example"))
    }

    @Test
    fun purchasePayloadCarriesTheTargetIds() {
        val request = BillingPurchaseRequest.fromJson("{\"sku\":\"2601\",\"payload\":\"abc\",\"listingId\":5,\"storyId\":7}")
        // The ids are appended as query-style pairs after the payload. A blank payload is left out
        // and a zero id counts as absent, so with neither the result is null.
        assertEquals("abc&listing_id=5&story_id=7", request.effectivePayload())
        assertEquals("listing_id=9", request.copy(payload = " ", storyId = null, targetId = 9).effectivePayload())
        assertNull(BillingPurchaseRequest.fromJson("{\"sku\":\"2601\",\"listingId\":0}").effectivePayload())
    }

    @Test
    fun productTypesFallBackToNonConsumable() {
        // Parsing ignores case, an unknown name falls back to non-consumable, and every wire value
        // parses back to its own type.
        assertEquals(ProductType.SUBSCRIPTION, ProductType.from("SUBS"))
        assertEquals(ProductType.NON_CONSUMABLE, ProductType.from("gift"))
        ProductType.values().forEach { assertEquals(it, ProductType.from(it.wireValue())) }
    }
}
