/*
 * Puts the MarketBilling interface on top of a Melderel IabHelper. connect builds one helper on
 * demand, queues callers while setup runs, and gives up after a 10 second timeout. purchase,
 * consume and queryPurchases each call connect first and then use whichever helper is current.
 * They repost SDK callbacks to the main looper and turn each outcome into a BillingResult with a
 * code string and a Persian message. helper, isConnected, connecting, the pending callback list
 * and the last error fields are shared by all these paths. The host activity must pass its results
 * to handleActivityResult for a launched purchase to finish.
 */
package ir.zalvorix.bazaar.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import ir.melderel.billingclient.IabHelper
import ir.melderel.billingclient.util.IabResult
import ir.melderel.billingclient.util.Purchase

/**
 * Callers get only the MarketBilling type, never MelderelBillingManager directly.
 */
fun createMarketBilling(context: Context): MarketBilling = MelderelBillingManager(context)

/**
 * The connection state is changed by connect, beginSetup, disconnect and the setup callbacks, and
 * the setup callbacks run through mainHandler.
 */
class MelderelBillingManager(context: Context) : MarketBilling {

    // This value is copied into every BillingPurchaseData that toBillingPurchase builds.
    override val market: String = "melderel"

    // Only the application context is kept, so the manager does not hold on to an Activity that
    // the caller passed in.
    private val appContext = context.applicationContext
    // SDK callbacks and the setup timeout are posted here, so state changes and caller callbacks
    // run on the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())
    // These callers are waiting for the running setup; flushConnectCallbacks calls and clears
    // them, and disconnect clears them without calling them.
    private val pendingConnectCallbacks = mutableListOf<(Boolean) -> Unit>()
    // Null whenever no setup has succeeded or is in progress; it is replaced on each beginSetup.
    private var helper: IabHelper? = null
    private var isConnected: Boolean = false
    // True from beginSetup until the setup succeeds, fails, times out or disconnect is called;
    // while it is true, new connect calls only queue.
    private var connecting: Boolean = false
    // User-facing text of the last connect failure, cleared on a successful setup.
    @Volatile
    private var lastErrorMessage: String? = null
    // Machine-readable form of the same failure, such as "market_not_installed" or
    // "response:message".
    @Volatile
    private var lastRawError: String? = null

    override val connected: Boolean
        get() = isConnected

    override val lastConnectError: String?
        get() = lastErrorMessage

    override val lastRawConnectError: String?
        get() = lastRawError

    // Gets its answer from one of three paths: an immediate true when already set up, an immediate
    // false when the market app is missing, or a queued reply once setup finishes.
    override fun connect(onReady: (Boolean) -> Unit) {
        if (isConnected && helper != null) {
            onReady(true)
            return
        }
        // The market check comes before queuing, so this failure never leaves a callback waiting
        // and never starts a setup.
        if (!MarketPresence.isInstalled(appContext)) {
            lastErrorMessage = MarketPresence.missingMarketMessage()
            lastRawError = "market_not_installed"
            onReady(false)
            return
        }
        // A lambda passed twice is queued twice and called twice.
        pendingConnectCallbacks.add(onReady)
        // Only the call that finds no setup running starts one; later calls wait for the same
        // outcome.
        if (connecting) return

        connecting = true
        beginSetup()
    }

    // Every failure path here sets connecting to false before flushing, so the next connect can
    // try again.
    private fun beginSetup() {
        val base64PublicKey = "MELDEREL_RSA_PUBLIC_KEY_PLACEHOLDER".trim()
        if (base64PublicKey.isBlank()) {
            connecting = false
            lastRawError = "missing_rsa_public_key"
            lastErrorMessage = "کلید عمومی RSA مایکت تنظیم نشده است. " +
                "MELDEREL_RSA_PUBLIC_KEY را در local.properties قرار دهید."
            flushConnectCallbacks(false)
            return
        }

        // The previous helper is disposed first, and any error from that is ignored, so a failed
        // cleanup does not block the new setup.
        try {
            helper?.dispose()
        } catch (_: Exception) {
        }
        helper = null
        isConnected = false

        val newHelper = IabHelper(appContext, base64PublicKey)
        // The helper is stored before setup completes, and the timeout and the result handler
        // compare it by identity against newHelper.
        helper = newHelper

        // Gives up on setup if Melderel never answers
        val timeoutRunnable = Runnable {
            // The setup result handler sets connecting to false, so a timeout that slips past
            // removeCallbacks does nothing.
            if (!connecting) return@Runnable
            connecting = false
            lastRawError = "melderel_setup_timeout"
            lastErrorMessage = "اتصال به سرویس پرداخت مایکت برقرار نشد (timeout). از نصب بودن اپ مایکت و ورود به حساب آن مطمئن شوید."
            try {
                newHelper.dispose()
            } catch (_: Exception) {
            }
            // A later beginSetup may have installed a newer helper, and that one is left
            // untouched.
            if (helper === newHelper) {
                helper = null
            }
            flushConnectCallbacks(false)
        }
        // 10_000 ms gives Melderel 10 seconds to answer startSetup.
        mainHandler.postDelayed(timeoutRunnable, 10_000)

        newHelper.startSetup { result ->
            mainHandler.post {
                // Removing the timeout first means that only one of the timeout and this result
                // can report the outcome to the waiting callers.
                mainHandler.removeCallbacks(timeoutRunnable)
                if (result.isSuccess) {
                    isConnected = true
                    connecting = false
                    if (base64PublicKey.isNotBlank()) {
                        lastErrorMessage = null
                        lastRawError = null
                    }
                    flushConnectCallbacks(true)
                } else {
                    isConnected = false
                    connecting = false
                    // For example, a response of 3 with the message "x" is stored as "3:x".
                    lastRawError = "${result.response}:${result.message}"
                    lastErrorMessage = humanizeIabResult(result)
                    try {
                        newHelper.dispose()
                    } catch (_: Exception) {
                    }
                    if (helper === newHelper) {
                        helper = null
                    }
                    flushConnectCallbacks(false)
                }
            }
        }
    }

    // The queue is copied and cleared before the calls are made, so a callback that calls connect
    // again queues into an empty list and is not run or lost in this pass.
    private fun flushConnectCallbacks(ready: Boolean) {
        val toCall = pendingConnectCallbacks.toList()
        pendingConnectCallbacks.clear()
        toCall.forEach { cb -> cb(ready) }
    }

    // Queued callers are dropped without a reply, and setting connecting to false makes any
    // pending timeout a no-op.
    override fun disconnect() {
        connecting = false
        pendingConnectCallbacks.clear()
        try {
            helper?.dispose()
        } catch (_: Exception) {
        }
        helper = null
        isConnected = false
    }

    // Does nothing when no helper exists. Otherwise it calls the first public method named
    // handleActivityResult or onActivityResult that takes (Int, Int, Intent). Reflection errors
    // are logged, not thrown.
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val h = helper ?: return
        try {
            // The SDK version decides which forwarder exists, so it is looked up by name
            val method = h.javaClass.methods.firstOrNull { m ->
                (m.name == "handleActivityResult" || m.name == "onActivityResult") &&
                    m.parameterCount == 3 &&
                    m.parameterTypes[0] == Int::class.javaPrimitiveType &&
                    m.parameterTypes[1] == Int::class.javaPrimitiveType &&
                    m.parameterTypes[2] == Intent::class.java
            }
            if (method != null) {
                method.invoke(h, requestCode, resultCode, data)
            } else {
                Log.d(TAG, "no activity-result forwarder found (modern API?)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "forward activity result failed", e)
        }
    }

    // The market check is made before connect, so a missing market app gives code
    // "market_not_installed" here rather than "billing_unavailable".
    override fun purchase(
        activity: Activity,
        request: BillingPurchaseRequest,
        callback: (BillingResult) -> Unit
    ) {
        if (!MarketPresence.isInstalled(appContext)) {
            callback(
                BillingResult(
                    success = false,
                    message = MarketPresence.missingMarketMessage(),
                    code = "market_not_installed"
                )
            )
            return
        }
        connect { ready ->
            val currentHelper = helper
            if (!ready || currentHelper == null) {
                callback(
                    BillingResult(
                        success = false,
                        message = lastErrorMessage
                            ?: "پل ارتباطی با مایکت یافت نشد. مطمئن شوید اپلیکیشن اصلی مایکت را نصب کرده‌اید.",
                        code = "billing_unavailable"
                    )
                )
                return@connect
            }
            // The payload is cleaned before launch, so the market only ever receives the character
            // set that sanitizePayload allows, or its fallback value.
            val safePayload = sanitizePayload(request.payload)
            try {
                // Every purchase is launched with the "inapp" item type, whatever request.type is.
                currentHelper.launchPurchaseFlow(
                    activity,
                    request.sku,
                    "inapp",
                    { result, purchase ->
                        mainHandler.post {
                            // The helper captured at launch is passed on, so a consume or an
                            // inventory query goes to the helper that made the purchase.
                            handlePurchaseFinished(
                                billingHelper = currentHelper,
                                result = result,
                                purchase = purchase,
                                request = request,
                                callback = callback
                            )
                        }
                    },
                    safePayload
                )
            } catch (e: Exception) {
                // This catches only errors thrown while the flow is being launched; errors
                // reported later arrive through the listener.
                callback(
                    BillingResult(
                        success = false,
                        message = MarketPresence.humanizeThrowable(appContext, e),
                        code = "purchase_flow_failed"
                    )
                )
            }
        }
    }

    // The branches are checked in order, so a cancel code wins over anything else. A success
    // result that carries a null purchase falls through to the generic failure.
    private fun handlePurchaseFinished(
        billingHelper: IabHelper,
        result: IabResult,
        purchase: Purchase?,
        request: BillingPurchaseRequest,
        callback: (BillingResult) -> Unit
    ) {
        when {
            // 1: canceled in the market, -1005: canceled in the helper
            result.response == 1 ||
                result.response == -1005 ->
                callback(
                    BillingResult(
                        success = false,
                        message = "خرید توسط کاربر لغو شد.",
                        code = "purchase_canceled"
                    )
                )

            result.isSuccess && purchase != null -> {
                val data = purchase.toBillingPurchase(request.type)
                val successResult = BillingResult(
                    success = true,
                    message = "خرید با موفقیت انجام شد.",
                    code = "purchase_succeeded",
                    purchase = data
                )
                // Consumables are consumed right away. A failed or throwing consume is only
                // logged, and the caller still gets the success result.
                if (request.type == ProductType.CONSUMABLE) {
                    try {
                        billingHelper.consumeAsync(purchase) { _, consumeResult ->
                            mainHandler.post {
                                if (!consumeResult.isSuccess) {
                                    Log.w(TAG, "Consume failed for ${request.sku}: ${consumeResult.message}")
                                }
                                callback(successResult)
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Consume threw for ${request.sku}", e)
                        callback(successResult)
                    }
                } else {
                    callback(successResult)
                }
            }

            // 7: item already owned
            result.response == 7 -> {
                // For a consumable, the owned purchase is consumed but the caller still gets a
                // failure with code "item_already_owned", and the message asks the user to order
                // again.
                if (request.type == ProductType.CONSUMABLE) {
                    // Consume the owned purchase so the consumable can be bought again
                    billingHelper.queryInventoryAsync(false) { invResult, inventory ->
                        mainHandler.post {
                            // The SKU match ignores case, and the first matching purchase in the
                            // inventory is used.
                            val owned = inventory?.allPurchases?.firstOrNull {
                                it.sku.equals(request.sku, ignoreCase = true)
                            }
                            if (invResult.isSuccess && owned != null) {
                                try {
                                    billingHelper.consumeAsync(owned) { _, consumeResult ->
                                        mainHandler.post {
                                            callback(
                                                BillingResult(
                                                    success = false,
                                                    message = if (consumeResult.isSuccess) {
                                                        "خرید قبلی «${request.sku}» آزاد شد. لطفاً دوباره روی ثبت سفارش بزنید."
                                                    } else {
                                                        "این محصول از خرید قبلی هنوز باز است و مصرف نشد. دوباره تلاش کنید."
                                                    },
                                                    code = "item_already_owned"
                                                )
                                            )
                                        }
                                    }
                                    // Skips the generic "already owned" reply below; that reply is
                                    // sent only when the query fails, nothing matches, or
                                    // consumeAsync throws.
                                    return@post
                                } catch (_: Exception) {
                                }
                            }
                            callback(
                                BillingResult(
                                    success = false,
                                    message = "این محصول از قبل خریداری شده است. اگر استوری است، در پنل مایکت آن را «مصرفی» تعریف کنید.",
                                    code = "item_already_owned"
                                )
                            )
                        }
                    }
                } else {
                    // Non-consumables and subscriptions get the plain "already owned" failure, and
                    // no inventory query is made.
                    callback(
                        BillingResult(
                            success = false,
                            message = "این محصول قبلاً خریداری شده است.",
                            code = "item_already_owned"
                        )
                    )
                }
            }

            else ->
                callback(
                    BillingResult(
                        success = false,
                        message = humanizeIabResult(result, request.sku),
                        code = "purchase_failed"
                    )
                )
        }
    }

    /**
     * Keeps only letters, digits and _ . = & -, and cuts the result to 180 characters. For
     * example, "ord #12/a" becomes "ord12a". Null input, or input left blank after cleaning,
     * becomes "zalvorix".
     */
    private fun sanitizePayload(raw: String?): String {
        // Characters are removed before the length is cut, so the 180-character limit counts only
        // the characters that are kept.
        val safe = raw.orEmpty()
            .replace(Regex("[^A-Za-z0-9_.=&\\-]"), "")
            .take(180)
        return safe.ifBlank { "zalvorix" }
    }

    // Finds the purchase by its token in a fresh inventory and consumes it. Each failure step
    // replies with "consume_failed", and a missing connection replies with "billing_unavailable".
    override fun consume(purchaseToken: String, callback: (BillingResult) -> Unit) {
        connect { ready ->
            val currentHelper = helper
            if (!ready || currentHelper == null) {
                callback(
                    BillingResult(
                        success = false,
                        message = lastErrorMessage ?: MarketPresence.missingMarketMessage(),
                        code = "billing_unavailable"
                    )
                )
                return@connect
            }
            currentHelper.queryInventoryAsync(true) { result, inventory ->
                mainHandler.post {
                    if (!result.isSuccess || inventory == null) {
                        callback(
                            BillingResult(
                                success = false,
                                message = humanizeIabResult(result),
                                code = "consume_failed"
                            )
                        )
                        return@post
                    }
                    // The token must match exactly; if two purchases share it, the first one is
                    // used.
                    val target = inventory.allPurchases.firstOrNull { it.token == purchaseToken }
                    if (target == null) {
                        callback(
                            BillingResult(
                                success = false,
                                message = "توکن خرید در مایکت یافت نشد.",
                                code = "consume_failed"
                            )
                        )
                        return@post
                    }
                    try {
                        currentHelper.consumeAsync(target) { _, consumeResult ->
                            mainHandler.post {
                                if (consumeResult.isSuccess) {
                                    callback(
                                        BillingResult(
                                            success = true,
                                            message = "محصول مصرف شد.",
                                            code = "consume_succeeded"
                                        )
                                    )
                                } else {
                                    callback(
                                        BillingResult(
                                            success = false,
                                            message = humanizeIabResult(consumeResult),
                                            code = "consume_failed"
                                        )
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                        callback(
                            BillingResult(
                                success = false,
                                message = MarketPresence.humanizeThrowable(appContext, e),
                                code = "consume_failed"
                            )
                        )
                    }
                }
            }
        }
    }

    // The purchase type is rebuilt from the inventory itemType, because the original request type
    // is not available here.
    override fun queryPurchases(callback: (BillingResult) -> Unit) {
        connect { ready ->
            val currentHelper = helper
            if (!ready || currentHelper == null) {
                callback(
                    BillingResult(
                        success = false,
                        message = lastErrorMessage ?: MarketPresence.missingMarketMessage(),
                        code = "billing_unavailable"
                    )
                )
                return@connect
            }
            currentHelper.queryInventoryAsync(true) { result, inventory ->
                mainHandler.post {
                    if (result.isSuccess && inventory != null) {
                        val purchases = inventory.allPurchases.map { purchase ->
                            // Only the "subs" item type marks a subscription
                            val type = if (purchase.itemType == "subs") {
                                ProductType.SUBSCRIPTION
                            } else {
                                ProductType.CONSUMABLE
                            }
                            purchase.toBillingPurchase(type)
                        }
                        callback(
                            BillingResult(
                                success = true,
                                message = "خریدها دریافت شد.",
                                code = "query_succeeded",
                                purchases = purchases
                            )
                        )
                    } else {
                        callback(
                            BillingResult(
                                success = false,
                                message = humanizeIabResult(result),
                                code = "query_failed"
                            )
                        )
                    }
                }
            }
        }
    }

    // A missing market app overrides every response code. Known codes map to fixed messages; any
    // other code uses the SDK message, or IabHelper's description when the message is blank.
    private fun humanizeIabResult(result: IabResult, sku: String? = null): String {
        if (!MarketPresence.isInstalled(appContext)) {
            return MarketPresence.missingMarketMessage()
        }
        // For example, sku "gold" gives " (SKU: gold)"; only the messages for codes 4, 5 and 6
        // include this hint.
        val skuHint = if (sku.isNullOrBlank()) "" else " (SKU: $sku)"
        return when (result.response) {
            -1009 ->
                "مایکت از اشتراک پشتیبانی نمی‌کند؛ محصولات عضویت را در پنل به‌صورت محصول معمولی (inapp) تعریف کنید."
            -1003 ->
                "اعتبار امضای خرید مایکت تأیید نشد. MELDEREL_RSA_PUBLIC_KEY را بررسی کنید."
            -1001, 3 ->
                "پل ارتباطی با مایکت برقرار نشد. نسخه رسمی و به‌روز مایکت را نصب کنید، وارد حساب مایکت شوید، سپس این اپ را Force Stop کرده و دوباره باز کنید."
            4 ->
                "محصول$skuHint در پنل مایکت برای پکیج ir.zalvorix.melderel تعریف نشده یا فعال نیست."
            5 ->
                "خطای پیکربندی مایکت$skuHint. کلید RSA، package name و شناسه محصول را بررسی کنید."
            6 ->
                "خطای مایکت هنگام خرید$skuHint. این موارد را چک کنید:\n" +
                    "۱) محصول با همان SKU در پنل مایکت برای ir.zalvorix.melderel ساخته شده باشد\n" +
                    "۲) نوع محصول استوری «مصرفی» باشد\n" +
                    "۳) اینترنت و نسخه به\u200cروز مایکت فعال باشد\n" +
                    "۴) اپ از همین کلید امضا شده در مایکت آپلود شده باشد"
            else ->
                result.message?.takeIf { it.isNotBlank() }
                    ?: IabHelper.getResponseDesc(result.response)
        }
    }

    // A null orderId or developerPayload becomes an empty string. market comes from this manager,
    // and the product type is supplied by the caller.
    private fun Purchase.toBillingPurchase(type: ProductType): BillingPurchaseData =
        BillingPurchaseData(
            market = market,
            packageName = packageName,
            sku = sku,
            productType = type,
            orderId = orderId.orEmpty(),
            purchaseToken = token,
            payload = developerPayload.orEmpty(),
            purchaseTime = purchaseTime,
            originalJson = originalJson,
            signature = signature
        )

    private companion object {
        private const val TAG = "ZalvoRixMelderel"
    }
}
