/*
 * Checks how MarketPresence opens the market's store page and turns billing errors into messages.
 * The market app is added to Robolectric's package manager partway through each test.
 */
package ir.zalvorix.bazaar.billing

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarketPresenceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun opensTheStorePageOnlyWhereSomethingShowsIt() {
        // With nothing able to handle the store link, opening it reports false.
        assertFalse(MarketPresence.openMarketPage(app))

        val store = ComponentName("ir.mservices.market", "ir.mservices.market.Details")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        // The added store activity gets a VIEW filter for the market scheme, which is what lets
        // the link resolve.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            store,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("market")
            }
        )
        assertTrue(MarketPresence.openMarketPage(app))
        // The started intent targets the details page of the market's own package id.
        assertEquals("market://details?id=ir.mservices.market", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun explainsFailuresByWhetherTheMarketIsThere() {
        val error = IllegalStateException("Billing service unavailable on device")
        // With the market absent, a service-unavailable error is explained as the market missing.
        assertEquals(MarketPresence.missingMarketMessage(), MarketPresence.humanizeThrowable(app, error))

        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = "ir.mservices.market" }
        )
        // Once the market is installed, the same error gets a different, market-specific message.
        assertTrue(MarketPresence.humanizeThrowable(app, error).contains("مایکت"))
        // An unrecognised error passes its own message through unchanged, and null gets a fixed
        // generic text.
        assertEquals("timeout", MarketPresence.humanizeThrowable(app, Exception("timeout")))
        assertEquals("خطای ناشناخته در اتصال به درگاه پرداخت.", MarketPresence.humanizeThrowable(app, null))
    }
}
