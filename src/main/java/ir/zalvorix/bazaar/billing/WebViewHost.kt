package ir.zalvorix.bazaar.billing

/**
 * Takes a script string that carries a billing result and gives it to whatever hosts the web view.
 */
interface WebViewHost {
    fun deliverBillingResult(script: String)
}
