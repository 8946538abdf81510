/*
 * Exercises the JavaScript billing bridge inside the real activity, with IabHelper told whether
 * the next purchase ends paid. Each bridge call answers by evaluating a script in the page. The
 * helpers therefore settle the looper and pull the JSON result out of the last evaluated script.
 * Tests cover paid, repeated, subscription, consumed, unpaid, malformed and market-less purchases,
 * plus the app info the bridge reports.
 */
package ir.zalvorix.bazaar.billing

import android.content.pm.PackageInfo
import ir.melderel.billingclient.IabHelper
import ir.zalvorix.bazaar.AppScreen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingBridgeTest {

    private fun launch(marketInstalled: Boolean = true): Pair<AppScreen, BillingBridge> {
        // Installing the market's package makes the app see the market as present; launch(false)
        // leaves it absent.
        if (marketInstalled) {
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .installPackage(PackageInfo().apply { packageName = "ir.mservices.market" })
        }
        val screen = AppScreen()
        // The bridge is taken from the WebView's registered interfaces, so tests call the same
        // instance the page would.
        return screen to screen.shadowWebView.getJavascriptInterface(BillingBridge.BRIDGE_NAME) as BillingBridge
    }

    /** The result that the last script evaluated in the page hands to window.ZalvoRixBilling.onResult. */
    private fun AppScreen.result(): JSONObject {
        // Runs pending main-looper work first, so the result's script has been evaluated before it
        // is read.
        settle()
        val script = shadowWebView.lastEvaluatedJavascript
        // The script passes the result to JSON.parse as a quoted JSON string. The regex lazily
        // captures that quoted literal up to the first quote not preceded by a backslash that is
        // followed by the closing parenthesis and semicolon.
        val quoted = Regex("JSON\\.parse\\((\".*?[^\\\\]\")\\);").find(script)!!.groupValues[1]
        // Wrapping the literal in brackets lets JSONArray undo its escaping. The unescaped string
        // is then parsed as the result object.
        return JSONObject(JSONArray("[$quoted]").getString(0))
    }

    private fun BillingBridge.buy(screen: AppScreen, sku: String, paid: Boolean, extra: String = ""): JSONObject {
        // Decides whether the purchase started by the next call ends as paid.
        IabHelper.setNextPurchasePaid(paid)
        // extra is spliced in right after the sku, so it must begin with a comma, as in a
        // listingId field.
        purchase("{\"sku\":\"$sku\"$extra}")
        return screen.result()
    }

    @After
    fun unpaid() = IabHelper.setNextPurchasePaid(false)

    @Test
    fun paidPurchaseReachesThePage() {
        val (screen, bridge) = launch()
        val result = bridge.buy(screen, "2601", paid = true, extra = ",\"listingId\":5")
        assertEquals("purchase_succeeded", result.getString("code"))
        val purchase = result.getJSONObject("purchase")
        assertEquals("consumable", purchase.getString("productType"))
        // With no payload given, the effective payload is just the listing id pair.
        assertEquals("listing_id=5", purchase.getString("payload"))
        assertEquals("ir.zalvorix.melderel", purchase.getString("packageName"))
        // originalJson is the raw purchase JSON, which carries the SKU as productId.
        assertEquals("2601", JSONObject(purchase.getString("originalJson")).getString("productId"))

        // A consumable is consumed at once, so it can be bought again.
        assertEquals("purchase_succeeded", bridge.buy(screen, "2601", paid = true).getString("code"))
    }

    @Test
    fun subscriptionStaysOwnedIsListedAndConsumedByToken() {
        val (screen, bridge) = launch()
        val token = bridge.buy(screen, "6068", paid = true).getJSONObject("purchase").getString("purchaseToken")
        // A second buy of the owned subscription is refused rather than charged again.
        assertEquals("item_already_owned", bridge.buy(screen, "6068", paid = true).getString("code"))

        bridge.queryPurchases()
        val listed = screen.result()
        assertEquals("query_succeeded", listed.getString("code"))
        // The listed purchase carries the same token the buy returned.
        assertEquals(token, listed.getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"))

        bridge.consume(token)
        assertEquals("consume_succeeded", screen.result().getString("code"))
        // Once consumed, the token no longer names a purchase, so a second consume fails.
        bridge.consume(token)
        assertEquals("consume_failed", screen.result().getString("code"))
        // A blank token is answered with an invalid-request code.
        bridge.consume(" ")
        assertEquals("INVALID_REQUEST", screen.result().getString("code"))
    }

    @Test
    fun marketInfo() {
        val (_, bridge) = launch()
        assertEquals("melderel", bridge.getMarket())
        val info = JSONObject(bridge.getAppInfo())
        assertEquals("ir.zalvorix.melderel", info.getString("packageName"))
        assertEquals("1.3.0", info.getString("appVersion"))
        assertTrue(info.getBoolean("marketInstalled"))
        assertEquals("subscription", bridge.resolveProductType("6068"))
        // Any SKU other than the subscription one here, whether known or not, resolves to
        // consumable.
        assertEquals("consumable", bridge.resolveProductType("zalvorix-slot-1-img"))
        assertEquals("consumable", bridge.resolveProductType("unknown"))
    }

    @Test
    fun unpaidAndInvalidPurchasesFail() {
        val (screen, bridge) = launch()
        // An unpaid purchase comes back as canceled.
        assertEquals("purchase_canceled", bridge.buy(screen, "2635", paid = false).getString("code"))
        // Malformed JSON still gets a reply in the page, with an invalid-request code.
        bridge.purchase("{not json")
        assertEquals("INVALID_REQUEST", screen.result().getString("code"))
    }

    @Test
    fun purchaseWithoutTheMarketAppSaysSo() {
        val (screen, bridge) = launch(marketInstalled = false)
        // Without the market package the purchase result says so and carries the stock
        // missing-market message.
        val result = bridge.buy(screen, "2601", paid = false)
        assertEquals("market_not_installed", result.getString("code"))
        assertEquals(MarketPresence.missingMarketMessage(), result.getString("message"))
        // getAppInfo checks for the market too, so it reports it as absent.
        assertFalse(JSONObject(bridge.getAppInfo()).getBoolean("marketInstalled"))
    }
}
