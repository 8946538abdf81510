package ir.zalvorix.bazaar.billing

import android.content.Context

/**
 * Callers get only the MarketBilling type, never MelderelBillingManager directly.
 */
fun createMarketBilling(context: Context): MarketBilling = MelderelBillingManager(context)
