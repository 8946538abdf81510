/*
 * Connects a site WebView to native market billing. attach registers this object under
 * BRIDGE_NAME, and injectApi then evaluates a page script that builds the window.ZalvoRixBilling
 * facade, takes over the site's buy functions, works out the SKU on checkout pages and routes pay
 * actions to the native purchase method. Each native entry point posts to the main handler, calls
 * MarketBilling, and posts the callback back so that dispatchResult runs on the main looper.
 * dispatchResult turns each BillingResult into a script that notifies page callbacks, verifies
 * purchases with the site server and consumes non-subscription tokens.
 */
package ir.zalvorix.bazaar.billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import ir.zalvorix.bazaar.BuildConfig
import ir.zalvorix.bazaar.util.Constants
import java.net.URI
import org.json.JSONObject

/**
 * Native billing bridge for the site WebView (Cafe Bazaar + Melderel).
 *
 * Protocol (JS ↔ Android):
 *   window.ZalvoRixBilling.purchase({ sku, type, payload })
 *   window.ZalvoRixBilling.consume(purchaseToken)
 *   window.ZalvoRixBilling.queryPurchases()
 *   window.ZalvoRixBilling.getMarket()
 *
 *   window.ZalvoRixBilling.onResult(result)   // { success, code, message, purchase }
 */
class BillingBridge(
    private val activity: Activity,
    private val billing: MarketBilling,
    private val webViewHost: WebViewHost,
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) {
    /**
     * Holds the JavaScript name and the URL check as static members, so they can be read before
     * any bridge instance exists, for example when deciding whether a loaded page should get the
     * bridge at all.
     */
    companion object {
        /**
         * The injected scripts call ZalvoRixNativeBilling by its literal name, not through this
         * constant. Renaming the constant here without editing every script string below would
         * leave each page-side call pointing at an undefined global, and the facade's getMarket
         * read at injection time would throw at once.
         */
        const val BRIDGE_NAME = "ZalvoRixNativeBilling"

        /** Only the site host and its subdomains may use the native billing bridge. */
        fun isTrustedSiteUrl(url: String?): Boolean {
            // Null, empty and whitespace-only URLs are rejected before parsing, so URI is never
            // built from them and this check cannot throw on them.
            if (url.isNullOrBlank()) return false
            // java.net.URI parses strictly. A string it cannot parse throws and lands in the catch
            // below. An opaque or relative URL such as about:blank parses but has a null host,
            // which is handed to Constants.isSiteHost unchanged.
            return try {
                Constants.isSiteHost(URI(url).host)
            } catch (e: Exception) {
                // Any exception maps to false, including one raised inside isSiteHost, so callers
                // get a plain Boolean and never have to handle an exception from this check.
                false
            }
        }
    }

    /**
     * Only methods annotated with JavascriptInterface are callable from the page, which is why
     * attach, injectApi and onWebPaymentBlocked are not exposed. The injected script reads this
     * value once at injection for window.ZalvoRixBilling.market, window.ZalvoRixMarket and the
     * data-zalvorix-market attribute, and again on every facade getMarket call.
     */
    @JavascriptInterface
    fun getMarket(): String = billing.market

    /**
     * Builds a fresh JSON string on every call, and the facade's getAppInfo parses it back into an
     * object. marketInstalled is evaluated each time this runs rather than cached, so repeated
     * calls from the page can see a different value.
     */
    @JavascriptInterface
    fun getAppInfo(): String = JSONObject()
        .put("market", billing.market)
        .put("packageName", activity.packageName)
        .put("appVersion", BuildConfig.VERSION_NAME)
        .put("marketInstalled", MarketPresence.isInstalled(activity))
        .toString()

    /**
     * The catalog lookup ignores case, so a SKU the page sends in lower case still finds its
     * catalog entry and gets the catalog type. SKUs absent from BazaarProducts fall through to
     * inferType: for example, an uncatalogued 6069 gives SUBSCRIPTION and any other unknown string
     * gives CONSUMABLE, before wireValue turns the type into its wire string. The injected
     * resolveType calls this only for SKUs missing from its own SKU_TYPES table.
     */
    @JavascriptInterface
    fun resolveProductType(sku: String): String =
        (BazaarProducts.all.firstOrNull { it.sku.equals(sku, ignoreCase = true) }?.type
            ?: inferType(sku)).wireValue()

    /**
     * Entry point for the facade's purchase and for startNativePurchase. Site buy functions,
     * blocked gateway navigation, and capture-phase place_order clicks and checkout submits all
     * lead to startNativePurchase. Without an explicit payload it waits for the pending-order
     * lookup, up to 1500 ms, before calling here. Like every JavascriptInterface method, this runs
     * on the thread the WebView uses for JavaScript calls, not the main thread. The request is
     * checked and normalised here, and the outcome arrives later through dispatchResult.
     */
    @JavascriptInterface
    fun purchase(requestJson: String) {
        // Any exception from fromJson, whatever its type, is turned into an INVALID_REQUEST result
        // for the page instead of escaping from the JavaScript call.
        val parsed = try {
            // Receives the string exactly as the page passed it. The facade forwards strings that
            // start with { unchanged, dropping only those whose parsed sku is not in KNOWN_SKUS
            // (and forwarding them anyway if they fail to parse in the page). It stringifies
            // objects, and startNativePurchase always sends an object with sku, type and payload.
            BillingPurchaseRequest.fromJson(requestJson)
        } catch (e: Exception) {
            // This early reply goes out on the calling JavaScript thread with no post to
            // mainHandler, unlike results from MarketBilling. When the exception has no message,
            // the fixed text is used. The dispatch script does not list INVALID_REQUEST among its
            // silent codes, so the page also shows an alert.
            dispatchResult(
                BillingResult(
                    success = false,
                    code = "INVALID_REQUEST",
                    message = e.message ?: "Invalid purchase request."
                )
            )
            // Stops here so that no billing call is made for a request that failed to parse.
            return
        }
        // Looks up the parsed SKU in the catalog with a case-insensitive match. The result is null
        // for unknown SKUs, which then keep the type the page sent.
        val catalog = BazaarProducts.all.firstOrNull { it.sku.equals(parsed.sku, ignoreCase = true) }
        // The catalog type overrides the page's type, so a catalog subscription sent as consumable
        // is still bought as a subscription, and the SKU keeps the page's spelling. payload
        // becomes effectivePayload(). The page builds payload as &-joined pairs such as
        // sku=6068&ts=123&wc_order_id=812&order_key=abc. The verify script in dispatchResult reads
        // wc_order_id, order_key, listing_id and story_id back out of the purchase payload, so
        // dropping those keys leaves the server request without them.
        val request = parsed.copy(
            type = catalog?.type ?: parsed.type,
            payload = parsed.effectivePayload()
        )
        // Moves the billing call onto the main looper, where MarketBilling gets the Activity.
        // Posted work runs in the order it was posted, so two quick purchase calls from the page
        // reach MarketBilling in the order they arrived.
        mainHandler.post {
            // The callback may fire on whatever thread MarketBilling uses. The inner post makes
            // sure dispatchResult always runs on the main looper.
            billing.purchase(activity, request) { result ->
                mainHandler.post { dispatchResult(result) }
            }
        }
    }

    /**
     * Called by the facade's consume, which turns a null or missing token into an empty string.
     * The verify script also calls it directly once the server accepts or reports as already
     * processed a purchase whose productType is not subscription.
     */
    @JavascriptInterface
    fun consume(purchaseToken: String) {
        // isBlank catches both the empty string the facade sends for a missing token and tokens
        // that contain only whitespace.
        if (purchaseToken.isBlank()) {
            // Uses the same early reply path as purchase: it is sent on the calling thread with a
            // fixed message. INVALID_REQUEST is not one of the codes the dispatch script keeps
            // silent, so the page alerts with this text.
            dispatchResult(
                BillingResult(
                    success = false,
                    code = "INVALID_REQUEST",
                    message = "purchaseToken is required."
                )
            )
            // No billing call is made for a blank token.
            return
        }
        // Passes the token through unchanged. Whether it belongs to an owned, unconsumed purchase
        // is decided by MarketBilling, not here.
        mainHandler.post {
            // The dispatch script never alerts for consume_failed or consume_succeeded, so the
            // automatic consumes that follow verification stay silent apart from the page
            // callbacks and the zalvorix-iap-result event.
            billing.consume(purchaseToken) { result ->
                mainHandler.post { dispatchResult(result) }
            }
        }
    }

    /**
     * Takes no input. Results coded query_failed or query_succeeded are excluded from the dispatch
     * script's failure alert, so only the page callbacks and the zalvorix-iap-result event see
     * them.
     */
    @JavascriptInterface
    fun queryPurchases() {
        // Same two-hop posting as purchase and consume: the call runs on the main looper, and so
        // does the reply.
        mainHandler.post {
            billing.queryPurchases { result ->
                mainHandler.post { dispatchResult(result) }
            }
        }
    }

    /**
     * Has to run before the page loads for the object to appear in that page. The injected scripts
     * expect the object to exist under BRIDGE_NAME and call it without checking.
     */
    fun attach(webView: WebView) {
        // Registers this very instance, so page calls reach this bridge's billing, activity and
        // handler. Calling it again on the same WebView with the same name puts this object in
        // place of the earlier registration.
        webView.addJavascriptInterface(this, BRIDGE_NAME)
    }

    /**
     * Replaces live Cafe Bazaar calls with the native bridge (no WebView gateway fallback).
     */
    fun injectApi(webView: WebView) {
        // Catalog tables are written into the script as JSON object literals, so each injection
        // carries the catalog as it is at that moment. SKU_TYPES lets the page's resolveType
        // answer without a native call. For SKUs outside the table, resolveType asks
        // resolveProductType. If that call throws, the page falls back to subscription for 6068,
        // 6069 and 6070 and to non_consumable for everything else.
        val skuTypes = JSONObject().apply {
            BazaarProducts.all.forEach { put(it.sku, it.type.wireValue()) }
        }
        // KNOWN_SKUS is the only gate normalizeSku uses. It returns the raw value on an exact key
        // hit, otherwise the catalog key that matches when case is ignored, and otherwise null.
        // For example, zalvorix-slot-2-vid becomes ZALVORIX-SLOT-2-VID if that key exists, and
        // anything outside the catalog becomes null. rememberSku, startNativePurchase and the
        // facade drop whatever this gate rejects.
        val knownSkus = JSONObject().apply {
            BazaarProducts.all.forEach { put(it.sku, true) }
        }
        // SKU_TITLES feeds the product summary and skuFromTitleInText. That function ignores
        // titles shorter than three characters and tries the longest title first, so when one
        // title contains another, text holding the longer title maps to the longer title's SKU and
        // not to the shorter one's.
        val skuTitles = JSONObject().apply {
            BazaarProducts.all.forEach { put(it.sku, it.title) }
        }
        // Prices are in Rial. skusForPrice accepts a page amount when the amount, ten times it, or
        // a tenth of it rounded lies within max(5000, 2% of price) of a catalog price, which
        // covers Toman figures. For example, with a catalog price of 500000 the tolerance is
        // 10000. A page amount of 50200 becomes 502000, which is 2000 off, so it matches. Most
        // callers act only on a single match, so two close prices yield no SKU.
        val skuPrices = JSONObject().apply {
            BazaarProducts.all.forEach { put(it.sku, it.priceRial) }
        }
        // JSONObject.quote turns the label into a double-quoted JavaScript string literal with its
        // quotes and backslashes escaped, so it can be pasted into the script as it is. Any market
        // value other than melderel gets the second label.
        val marketLabel = JSONObject.quote(
            if (billing.market == "melderel") "مایکت" else "کافه‌بازار"
        )
        // The script is a single function expression that runs at once. resolveCheckoutSku picks
        // the checkout SKU in a fixed order. First comes the checked RTCL pricing radio, matched
        // by the pricing_id map, then by its label, then by a unique price match. Next is a
        // remembered membership or promotion SKU whose source starts with rtcl or equals
        // membership or cart-membership. Then comes one read from cart product names or a unique
        // order-total price, then any remembered membership. After that come a story SKU from the
        // cart, then one from the live story form. Last is the remembered SKU, which is dropped if
        // it is a story SKU with no story form present.
        val script = """
            (function() {
              var SKU_TYPES = $skuTypes;
              var KNOWN_SKUS = $knownSkus;
              var SKU_TITLES = $skuTitles;
              var SKU_PRICES = $skuPrices;
              var market = ZalvoRixNativeBilling.getMarket();
              var marketLabel = $marketLabel;

              function normalizeSku(raw) {
                if (raw == null) return null;
                var s = String(raw).trim();
                if (!s) return null;
                if (KNOWN_SKUS[s]) return s;
                var keys = Object.keys(KNOWN_SKUS);
                for (var i = 0; i < keys.length; i++) {
                  if (keys[i].toLowerCase() === s.toLowerCase()) return keys[i];
                }
                return null;
              }

              function formatPrice(sku) {
                var p = SKU_PRICES[sku];
                if (!p) return '';
                try {
                  return Number(p).toLocaleString('fa-IR') + ' ریال';
                } catch (e) {
                  return String(p) + ' ریال';
                }
              }

              // Drop legacy string SKUs from older app builds (now numeric market IDs).
              try {
                var stale = sessionStorage.getItem('zalvorix_pending_sku');
                var legacySkus = {
                  'Ladder': 1, 'Featured': 1, 'Top': 1, 'Recruitment': 1,
                  'membership-1-month': 1, 'membership-3-month': 1
                };
                if (stale && legacySkus[stale]) {
                  sessionStorage.removeItem('zalvorix_pending_sku');
                  sessionStorage.removeItem('zalvorix_pending_sku_source');
                  window.__zalvorixPendingSku = null;
                }
              } catch (e) {}

              function rememberSku(sku, source) {
                var id = normalizeSku(sku);
                if (id) {
                  window.__zalvorixPendingSku = id;
                  try {
                    sessionStorage.setItem('zalvorix_pending_sku', id);
                    if (source) sessionStorage.setItem('zalvorix_pending_sku_source', String(source));
                  } catch (e) {}
                  return id;
                }
                return null;
              }

              function clearRememberedSku() {
                window.__zalvorixPendingSku = null;
                try {
                  sessionStorage.removeItem('zalvorix_pending_sku');
                  sessionStorage.removeItem('zalvorix_pending_sku_source');
                } catch (e) {}
              }

              function skuFromStorage() {
                try {
                  return normalizeSku(sessionStorage.getItem('zalvorix_pending_sku'));
                } catch (e) {}
                return null;
              }

              function parseAmountFromText(text) {
                if (!text) return null;
                var cleaned = String(text)
                  .replace(/[۰-۹]/g, function(d) {
                    return String('۰۱۲۳۴۵۶۷۸۹'.indexOf(d));
                  });
                // Iranian amounts often use . or , as thousand separators: 520.000
                cleaned = cleaned.replace(/[^\d.,]/g, '');
                if (cleaned.indexOf('.') !== -1 && cleaned.indexOf(',') === -1) {
                  // 520.000 or 1.050.000 → remove dots
                  if (/^\d{1,3}(\.\d{3})+$/.test(cleaned)) {
                    cleaned = cleaned.replace(/\./g, '');
                  }
                }
                cleaned = cleaned.replace(/,/g, '').replace(/\./g, '');
                var n = parseInt(cleaned, 10);
                return isNaN(n) || n <= 0 ? null : n;
              }

              function skusForPrice(amount) {
                if (!amount) return [];
                var matches = [];
                var keys = Object.keys(SKU_PRICES);
                for (var i = 0; i < keys.length; i++) {
                  var priceRial = Number(SKU_PRICES[keys[i]]);
                  if (!priceRial) continue;
                  // Catalog prices are Rial; RTCL data-price is usually Toman.
                  var candidates = [amount, amount * 10, Math.round(amount / 10)];
                  for (var c = 0; c < candidates.length; c++) {
                    var a = candidates[c];
                    if (priceRial === a || Math.abs(priceRial - a) <= Math.max(5000, priceRial * 0.02)) {
                      matches.push(keys[i]);
                      break;
                    }
                  }
                }
                // unique
                return matches.filter(function(v, idx, arr) { return arr.indexOf(v) === idx; });
              }

              // RTCL pricing_id == market SKU (Bazaar / Melderel product ID)
              var RTCL_PRICING_ID_TO_SKU = {
                '6068': '6068',
                '6069': '6069',
                '6070': '6070',
                '3644': '3644',
                '2635': '2635',
                '2601': '2601'
              };

              function labelFromRtclInput(input) {
                if (!input) return '';
                var label = input.closest ? input.closest('label') : null;
                if (label) return String(label.innerText || label.textContent || '').trim();
                if (input.parentElement) {
                  return String(input.parentElement.innerText || input.parentElement.textContent || '').trim();
                }
                return '';
              }

              function skuFromRtclLabel(label) {
                if (!label) return null;
                var t = String(label).replace(/\s+/g, ' ').trim();
                if (/استخدام|کاریابی/.test(t)) return normalizeSku('6070');
                if (/(?:پلن|اشتراک)?[\s\u200c]*(?:سه|۳|3)[\s\u200c]*(?:ماه|ماهه)/.test(t)) {
                  return normalizeSku('6069');
                }
                if (/(?:پلن|اشتراک)?[\s\u200c]*(?:یک|۱|1)[\s\u200c]*(?:ماه|ماهه)/.test(t)) {
                  return normalizeSku('6068');
                }
                // Promotion packages (standalone), NOT feature badges inside membership rows.
                if (/^نردبان$|پکیج\s*نردبان|آگهی\s*نردبان/.test(t)) return normalizeSku('3644');
                if (/^ویژه$|پکیج\s*ویژه|آگهی\s*ویژه/.test(t)) return normalizeSku('2635');
                if (/^برتر$|پکیج\s*برتر|آگهی\s*برتر/.test(t)) return normalizeSku('2601');
                if (/استوری/.test(t)) return skuFromStoryPatterns(t);
                return skuFromTitleInText(t) || skuFromStoryPatterns(t) || skuFromMembershipPatterns(t);
              }

              function getSelectedRtclPricing() {
                var input = document.querySelector(
                  'input.rtcl-checkout-pricing:checked, input[name="pricing_id"]:checked'
                );
                if (!input) return null;
                var pricingId = String(input.value || '').trim();
                var priceRaw = input.getAttribute('data-price');
                var price = priceRaw ? parseInt(String(priceRaw).replace(/[^\d]/g, ''), 10) : null;
                if (isNaN(price)) price = null;
                var label = labelFromRtclInput(input);
                return {
                  input: input,
                  pricingId: pricingId,
                  priceToman: price,
                  label: label
                };
              }

              function skuFromRtclCheckout() {
                var selected = getSelectedRtclPricing();
                if (!selected) return null;

                // 1) Known pricing_id map from site HTML
                if (selected.pricingId && RTCL_PRICING_ID_TO_SKU[selected.pricingId]) {
                  return normalizeSku(RTCL_PRICING_ID_TO_SKU[selected.pricingId]);
                }

                // 2) Label on the radio itself (NOT the features column with نردبان/ویژه/برتر)
                var byLabel = skuFromRtclLabel(selected.label);
                if (byLabel) return byLabel;

                // 3) data-price (Toman) → catalog Rial
                if (selected.priceToman) {
                  var byPrice = skusForPrice(selected.priceToman);
                  if (byPrice.length === 1) return byPrice[0];
                }
                return null;
              }

              function skuFromStoryPatterns(text) {
                if (!text) return null;
                // Cart title: "استوری جایگاه 4: ..."
                var slotOnly = text.match(/استوری[\s\u200c]*جایگاه[\s\u200c]*(\d+)/);
                if (slotOnly) {
                  // Prefer stored type; otherwise infer from price later.
                  var slot = slotOnly[1];
                  var storedType = null;
                  try { storedType = sessionStorage.getItem('zalvorix_story_type'); } catch (e) {}
                  if (storedType === 'video' || storedType === 'vid') {
                    return normalizeSku('ZALVORIX-SLOT-' + slot + '-VID');
                  }
                  if (storedType === 'image' || storedType === 'img') {
                    return normalizeSku('ZALVORIX-SLOT-' + slot + '-IMG');
                  }
                }
                var m1 = text.match(/استوری[\s\u200c]*(?:ویدیوئی|ویدیویی|ویدیو|ویدئویی|ویدئو)[\s\u200c]*(\d+)/);
                if (m1) return normalizeSku('ZALVORIX-SLOT-' + m1[1] + '-VID');
                var m2 = text.match(/استوری[\s\u200c]*عکس[\s\u200c]*(\d+)/);
                if (m2) return normalizeSku('ZALVORIX-SLOT-' + m2[1] + '-IMG');
                var m3 = text.match(/(?:جایگاه|اسلات|slot)[\s\u200c]*(\d+)[\s\u200c]*(?:ویدیو|ویدئو|vid)/i);
                if (m3) return normalizeSku('ZALVORIX-SLOT-' + m3[1] + '-VID');
                var m4 = text.match(/(?:جایگاه|اسلات|slot)[\s\u200c]*(\d+)[\s\u200c]*(?:عکس|تصویر|img)/i);
                if (m4) return normalizeSku('ZALVORIX-SLOT-' + m4[1] + '-IMG');
                var m5 = text.match(/ZALVORIX-SLOT-(\d+)-(VID|IMG)/i);
                if (m5) return normalizeSku('ZALVORIX-SLOT-' + m5[1] + '-' + m5[2].toUpperCase());
                return null;
              }

              function skuFromMembershipPatterns(text) {
                if (!text) return null;
                if (/استخدام|کاریابی|Recruitment/i.test(text)) return normalizeSku('6070');
                if (/(?:پلن|اشتراک)[\s\S]{0,20}(?:سه|۳|3)[\s\u200c]*(?:ماه|ماهه)/.test(text)) {
                  return normalizeSku('6069');
                }
                if (/(?:پلن|اشتراک)[\s\S]{0,20}(?:یک|۱|1)[\s\u200c]*(?:ماه|ماهه)/.test(text)) {
                  return normalizeSku('6068');
                }
                return null;
              }

              function skuFromTitleInText(text) {
                if (!text) return null;
                var pairs = Object.keys(SKU_TITLES).map(function(sku) {
                  return { sku: sku, title: SKU_TITLES[sku] || '' };
                }).filter(function(p) {
                  return p.title.length >= 3;
                }).sort(function(a, b) {
                  return b.title.length - a.title.length;
                });
                for (var i = 0; i < pairs.length; i++) {
                  if (text.indexOf(pairs[i].title) !== -1) return pairs[i].sku;
                }
                return null;
              }

              function clearStorySelection() {
                try {
                  sessionStorage.removeItem('zalvorix_story_slot');
                  sessionStorage.removeItem('zalvorix_story_type');
                } catch (e) {}
              }

              function isStorySku(sku) {
                return !!(sku && String(sku).indexOf('ZALVORIX-SLOT-') === 0);
              }

              function hasLiveStoryUi() {
                return !!(
                  document.getElementById('zalvorix-story-form') ||
                  document.querySelector('.zalvorix-slot-selector, #zalvorix-selected-slot')
                );
              }

              function clearStaleStoryPending() {
                // Abandoned story selection must not stick to membership checkout.
                if (hasLiveStoryUi()) return;
                if (skuFromWooCartStory()) return;
                var pending = normalizeSku(window.__zalvorixPendingSku) || skuFromStorage();
                if (!isStorySku(pending)) return;
                clearStorySelection();
                try {
                  sessionStorage.removeItem('zalvorix_pending_sku');
                  sessionStorage.removeItem('zalvorix_pending_sku_source');
                } catch (e) {}
                window.__zalvorixPendingSku = null;
              }

              function getStoryType() {
                var select = document.getElementById('zalvorix-story-type');
                if (select && select.value) {
                  var v = String(select.value).toLowerCase();
                  if (v === 'video' || v === 'vid') return 'video';
                  return 'image';
                }
                // Only reuse stored type when story is still the active purchase context.
                if (hasLiveStoryUi() || skuFromWooCartStoryCached()) {
                  try {
                    var stored = sessionStorage.getItem('zalvorix_story_type');
                    if (stored === 'video' || stored === 'vid') return 'video';
                    if (stored === 'image' || stored === 'img') return 'image';
                  } catch (e) {}
                }
                return null;
              }

              // Detect story cart without needing getStoryType (avoids stale type bleed).
              function skuFromWooCartStoryCached() {
                try {
                  var nameEl = document.querySelector(
                    '.woocommerce-checkout-review-order-table .cart_item .product-name, ' +
                    'table.shop_table .cart_item .product-name, tr.cart_item .product-name'
                  );
                  var name = nameEl ? String(nameEl.innerText || nameEl.textContent || '') : '';
                  return /استوری[\s\u200c]*جایگاه[\s\u200c]*\d+/.test(name);
                } catch (e) {
                  return false;
                }
              }

              function rememberStorySelection(slot, type) {
                if (slot) {
                  try { sessionStorage.setItem('zalvorix_story_slot', String(slot)); } catch (e) {}
                }
                if (type) {
                  var t = (type === 'video' || type === 'vid') ? 'video' : 'image';
                  try { sessionStorage.setItem('zalvorix_story_type', t); } catch (e) {}
                }
                var sku = skuFromStoryForm();
                if (sku) rememberSku(sku, 'story');
                return sku;
              }

              function skuFromStoryForm() {
                // Never invent a story SKU from stale sessionStorage alone.
                if (!hasLiveStoryUi()) return null;
                var slotInput = document.getElementById('zalvorix-selected-slot');
                var slot = slotInput ? String(slotInput.value || '').trim() : '';
                if (!slot) {
                  var selectedItem = document.querySelector('.zalvorix-slot-item.selected[data-slot]');
                  if (selectedItem) slot = String(selectedItem.getAttribute('data-slot') || '').trim();
                }
                if (!slot) {
                  try { slot = sessionStorage.getItem('zalvorix_story_slot') || ''; } catch (e) {}
                }
                if (!slot || !/^\d+$/.test(slot)) return null;
                var type = getStoryType() || 'image';
                var suffix = (type === 'video') ? 'VID' : 'IMG';
                return normalizeSku('ZALVORIX-SLOT-' + slot + '-' + suffix);
              }

              function skuFromWooCartStory() {
                var names = getWooCartProductNames();
                var priceEl = document.querySelector(
                  '.woocommerce-checkout-review-order-table tr.cart_item .product-total, ' +
                  'table.shop_table tr.cart_item .product-total, tr.cart_item .product-total, ' +
                  'tr.order-total .amount'
                );
                var priceText = priceEl ? String(priceEl.innerText || priceEl.textContent || '') : '';
                if (names.length === 0 && !priceText) return null;

                for (var i = 0; i < names.length; i++) {
                  var name = names[i];
                  var slotMatch = name.match(/استوری[\s\u200c]*جایگاه[\s\u200c]*(\d+)/);
                  if (!slotMatch) continue;
                  var slot = slotMatch[1];
                  var type = getStoryType();
                  if (type === 'video') return normalizeSku('ZALVORIX-SLOT-' + slot + '-VID');
                  if (type === 'image') return normalizeSku('ZALVORIX-SLOT-' + slot + '-IMG');

                  var amount = parseAmountFromText(priceText);
                  var imgSku = normalizeSku('ZALVORIX-SLOT-' + slot + '-IMG');
                  var vidSku = normalizeSku('ZALVORIX-SLOT-' + slot + '-VID');
                  if (amount && imgSku && SKU_PRICES[imgSku]) {
                    var imgMatches = skusForPrice(amount);
                    if (imgMatches.indexOf(imgSku) !== -1 && imgMatches.indexOf(vidSku) === -1) {
                      return imgSku;
                    }
                    if (imgMatches.indexOf(vidSku) !== -1 && imgMatches.indexOf(imgSku) === -1) {
                      return vidSku;
                    }
                    if (imgMatches.indexOf(imgSku) !== -1) return imgSku;
                    if (imgMatches.indexOf(vidSku) !== -1) return vidSku;
                  }
                  return imgSku || vidSku;
                }

                for (var j = 0; j < names.length; j++) {
                  var byPattern = skuFromStoryPatterns(names[j]);
                  if (byPattern) return byPattern;
                }

                var byPrice = skusForPrice(parseAmountFromText(priceText));
                var storyOnly = byPrice.filter(function(s) {
                  return String(s).indexOf('ZALVORIX-SLOT-') === 0;
                });
                if (storyOnly.length === 1) return storyOnly[0];
                return null;
              }

              function storyDisplayFromFormOrCart() {
                var formSku = skuFromStoryForm();
                if (formSku) {
                  var slotInput = document.getElementById('zalvorix-selected-slot');
                  var slot = slotInput ? slotInput.value : '';
                  var type = getStoryType() || 'image';
                  var typeLabel = type === 'video' ? 'ویدیویی' : 'عکس';
                  return {
                    sku: formSku,
                    title: 'استوری ' + typeLabel + ' جایگاه ' + slot,
                    priceText: formatPrice(formSku)
                  };
                }
                var nameEl = document.querySelector(
                  '.woocommerce-checkout-review-order-table .cart_item .product-name, tr.cart_item .product-name'
                );
                var priceEl = document.querySelector(
                  '.woocommerce-checkout-review-order-table .cart_item .product-total .amount, ' +
                  'tr.cart_item .product-total .amount, tr.order-total .amount'
                );
                var cartSku = skuFromWooCartStory();
                if (cartSku || nameEl) {
                  return {
                    sku: cartSku,
                    title: nameEl ? String(nameEl.innerText || '').replace(/\s+/g, ' ').trim() : (SKU_TITLES[cartSku] || cartSku),
                    priceText: cartSku ? formatPrice(cartSku) : (priceEl ? String(priceEl.innerText || '').trim() : '')
                  };
                }
                return null;
              }

              function isMembershipSku(sku) {
                if (!sku) return false;
                var s = String(sku);
                // Memberships + promos (non-story) for checkout priority over leftover story SKUs.
                return s === '6068' || s === '6069' || s === '6070' ||
                  s === '2601' || s === '2635' || s === '3644';
              }

              function pendingSkuSource() {
                try {
                  return String(sessionStorage.getItem('zalvorix_pending_sku_source') || '');
                } catch (e) {
                  return '';
                }
              }

              function getWooCartProductNames() {
                var els = document.querySelectorAll(
                  '.woocommerce-checkout-review-order-table tr.cart_item .product-name, ' +
                  'table.shop_table tr.cart_item .product-name, tr.cart_item .product-name'
                );
                var names = [];
                for (var i = 0; i < els.length; i++) {
                  var n = String(els[i].innerText || els[i].textContent || '').replace(/\s+/g, ' ').trim();
                  if (n) names.push(n);
                }
                return names;
              }

              function resolveCheckoutSku() {
                // Live RTCL plan radios (membership picker page).
                var rtcl = skuFromRtclCheckout();
                if (rtcl) {
                  clearStorySelection();
                  rememberSku(rtcl, 'rtcl');
                  return rtcl;
                }

                var stored = normalizeSku(window.__zalvorixPendingSku) || skuFromStorage();
                var source = pendingSkuSource();

                // Membership just chosen via RTCL must beat leftover story cart/SKU.
                if (stored && isMembershipSku(stored) &&
                    (/^rtcl/i.test(source) || source === 'cart-membership' || source === 'membership')) {
                  clearStorySelection();
                  return stored;
                }

                var cartMembership = skuFromWooCartMembership();
                if (cartMembership) {
                  clearStorySelection();
                  rememberSku(cartMembership, 'cart-membership');
                  return cartMembership;
                }

                // Any remembered membership wins over abandoned story in cart.
                if (stored && isMembershipSku(stored)) {
                  clearStorySelection();
                  return stored;
                }

                clearStaleStoryPending();
                stored = normalizeSku(window.__zalvorixPendingSku) || skuFromStorage();

                var cartStory = skuFromWooCartStory();
                if (cartStory) {
                  rememberSku(cartStory, 'story');
                  return cartStory;
                }

                var formStory = skuFromStoryForm();
                if (formStory) {
                  rememberSku(formStory, 'story');
                  return formStory;
                }

                if (stored && isStorySku(stored) && !hasLiveStoryUi()) {
                  clearStaleStoryPending();
                  return null;
                }
                if (stored) return stored;
                return null;
              }

              function skuFromWooCartMembership() {
                var names = getWooCartProductNames();
                for (var i = 0; i < names.length; i++) {
                  var name = names[i];
                  if (/استوری[\s\u200c]*جایگاه/.test(name)) continue;
                  var sku = skuFromMembershipPatterns(name) || skuFromTitleInText(name) || skuFromRtclLabel(name);
                  if (sku && isMembershipSku(sku)) return sku;
                }
                // Fallback: order total / cart total price match for membership SKUs only.
                var priceEl = document.querySelector(
                  'tr.order-total .amount, .woocommerce-checkout-review-order-table .order-total .amount'
                );
                var amount = parseAmountFromText(priceEl ? String(priceEl.innerText || '') : '');
                var byPrice = skusForPrice(amount).filter(function(s) { return isMembershipSku(s); });
                if (byPrice.length === 1) return byPrice[0];
                return null;
              }

              function selectedProductDisplay() {
                var storyDisp = storyDisplayFromFormOrCart();
                if (storyDisp && (storyDisp.sku || storyDisp.title)) {
                  return storyDisp;
                }

                var selected = getSelectedRtclPricing();
                if (selected) {
                  var sku = skuFromRtclCheckout();
                  var title = selected.label || (sku ? SKU_TITLES[sku] : '') || 'محصول انتخاب‌شده';
                  var priceText = '';
                  if (sku && SKU_PRICES[sku]) {
                    priceText = formatPrice(sku);
                  } else if (selected.priceToman) {
                    try {
                      priceText = Number(selected.priceToman).toLocaleString('fa-IR') + ' تومان';
                    } catch (e) {
                      priceText = selected.priceToman + ' تومان';
                    }
                  }
                  return { sku: sku, title: title, priceText: priceText };
                }
                var sku2 = resolveCheckoutSku();
                if (!sku2) return { sku: null, title: null, priceText: null };
                return {
                  sku: sku2,
                  title: SKU_TITLES[sku2] || sku2,
                  priceText: formatPrice(sku2)
                };
              }

              function renderProductSummary(sku) {
                var display = selectedProductDisplay();
                var resolvedSku = sku || (display && display.sku) || null;
                var title = (display && display.title) || (resolvedSku ? (SKU_TITLES[resolvedSku] || resolvedSku) : null);
                var price = (display && display.priceText) || (resolvedSku ? formatPrice(resolvedSku) : '');

                if (!resolvedSku) {
                  if (title) {
                    return '<div id="zalvorix-product-summary" style="margin-bottom:12px;padding:12px;border-radius:8px;background:#fff7ed;border:1px solid #fdba74;color:#9a3412;font-size:13px;line-height:1.7;">' +
                      '<div style="font-weight:700;margin-bottom:4px;">محصول انتخاب‌شده</div>' +
                      '<div>' + title + '</div>' +
                      (price ? '<div style="margin-top:6px;">' + price + '</div>' : '') +
                      '<div style="margin-top:8px;">شناسه بازار این پلن پیدا نشد.</div>' +
                      '</div>';
                  }
                  return '<div id="zalvorix-product-summary" style="margin-bottom:12px;padding:12px;border-radius:8px;background:#fef2f2;color:#991b1b;font-size:13px;line-height:1.7;">' +
                    'لطفاً یکی از پلن‌ها را انتخاب کنید تا پرداخت بازار فعال شود.' +
                    '</div>';
                }
                return '<div id="zalvorix-product-summary" style="margin-bottom:12px;padding:12px;border-radius:8px;background:#ecfdf5;border:1px solid #a7f3d0;">' +
                  '<div style="font-size:12px;color:#047857;margin-bottom:4px;">محصول انتخاب‌شده</div>' +
                  '<div style="font-weight:700;color:#064e3b;">' + (title || SKU_TITLES[resolvedSku] || resolvedSku) + '</div>' +
                  (price ? '<div style="font-size:13px;color:#065f46;margin-top:6px;">' + price + '</div>' : '') +
                  '</div>';
              }

              function updateProductSummary(box, sku) {
                var host = box || document.getElementById('zalvorix-bazaar-pay');
                if (!host) return;
                var existing = host.querySelector('#zalvorix-product-summary');
                var html = renderProductSummary(sku);
                if (existing) {
                  existing.outerHTML = html;
                } else {
                  var anchor = host.querySelector('#zalvorix-pay-now');
                  if (anchor) {
                    anchor.insertAdjacentHTML('beforebegin', html);
                  } else {
                    host.insertAdjacentHTML('beforeend', html);
                  }
                }
                var payBtn = host.querySelector('#zalvorix-pay-now');
                if (payBtn) {
                  payBtn.disabled = !sku;
                  payBtn.style.opacity = sku ? '1' : '0.55';
                }
              }
              function isKnownSku(sku) {
                return !!(sku && KNOWN_SKUS[String(sku)]);
              }

              function resolveType(sku) {
                if (SKU_TYPES[sku]) return SKU_TYPES[sku];
                try {
                  return ZalvoRixNativeBilling.resolveProductType(sku || '');
                } catch (e) {
                  return (sku === '6068' || sku === '6069' || sku === '6070')
                    ? 'subscription' : 'non_consumable';
                }
              }

              function buildPurchasePayload(sku, orderInfo) {
                var parts = ['sku=' + sku, 'ts=' + Date.now()];
                var gotOrder = false;
                var gotListing = false;

                // Authoritative: a real WC order id returned by /iap/pending-order
                // (RTCL's own order_awaiting_payment session value), not a page scrape.
                if (orderInfo && orderInfo.order_id) {
                  parts.push('wc_order_id=' + orderInfo.order_id);
                  gotOrder = true;
                  if (orderInfo.order_key) parts.push('order_key=' + orderInfo.order_key);
                }
                if (orderInfo && orderInfo.listing_id) {
                  parts.push('listing_id=' + orderInfo.listing_id);
                  gotListing = true;
                }

                if (!gotOrder) {
                  try {
                    var orderMatch = (document.body && (document.body.innerText || '') || '')
                      .match(/(?:سفارش|order)\s*#?\s*(\d{3,})/i);
                    if (orderMatch) parts.push('wc_order_id=' + orderMatch[1]);
                  } catch (e) {}
                  try {
                    var path = window.location.pathname || '';
                    var href = window.location.href || '';
                    // WooCommerce's real "pay for order" / "thank you" URLs put the id
                    // in the path (order-pay/123/, order-received/123/), not a query param.
                    var urlOrder = href.match(/[?&]order(?:_id)?=(\d+)/i) ||
                      path.match(/order-pay\/(\d+)/i) ||
                      path.match(/order-received\/(\d+)/i);
                    if (urlOrder) parts.push('wc_order_id=' + urlOrder[1]);
                  } catch (e) {}
                  try {
                    var key = document.querySelector('#order_key, input[name="woocommerce-order-key"]');
                    if (key && key.value) parts.push('order_key=' + key.value);
                  } catch (e) {}
                }

                if (!gotListing) {
                  try {
                    var listingInput = document.querySelector(
                      '[name="listing_id"], [name="listing"], #post_ID, #zalvorix-listing-id, [data-listing-id], .rtcl-listing-id'
                    );
                    var listingVal = listingInput
                      ? (listingInput.getAttribute('data-listing-id') || listingInput.value)
                      : '';
                    if (!listingVal) {
                      var lm = (window.location.href || '').match(/[?&]listing_id=(\d+)/i) ||
                        (window.location.href || '').match(/[?&]ad_id=(\d+)/i);
                      if (lm) listingVal = lm[1];
                    }
                    if (!listingVal) {
                      // شناسه آگهی از مسیر URL: /checkout/submission/6555/ , /listing/6555/ , /ad/6555/ ...
                      var pathMatch = (window.location.pathname || '')
                        .match(/(?:submission|listing|ad|promote|promotion|checkout)\/(\d+)/i);
                      if (pathMatch) listingVal = pathMatch[1];
                    }
                    if (listingVal) parts.push('listing_id=' + listingVal);
                  } catch (e) {}
                  try {
                    var storyInput = document.querySelector(
                      '[name="story_id"], #zalvorix-story-id, [data-story-id]'
                    );
                    var storyVal = storyInput
                      ? (storyInput.getAttribute('data-story-id') || storyInput.value)
                      : '';
                    if (!storyVal) {
                      var sm = (window.location.href || '').match(/[?&]story_id=(\d+)/i) ||
                        (window.location.pathname || '').match(/(?:story|slot)\/(\d+)/i);
                      if (sm) storyVal = sm[1];
                    }
                    if (storyVal) parts.push('story_id=' + storyVal);
                  } catch (e) {}
                }

                return parts.join('&');
              }

              // Ask the server which WC order RTCL already created for this checkout
              // (session-based, authoritative) instead of guessing from the page.
              // Non-blocking: on any failure/timeout the callback just gets null and
              // the caller falls back to the page-scraping logic above.
              function fetchPendingOrder(callback) {
                var done = false;
                function finish(info) {
                  if (done) return;
                  done = true;
                  try { callback(info || null); } catch (e) {}
                }
                try {
                  var timer = setTimeout(function() { finish(null); }, 1500);
                  fetch((window.location.origin || '') + '/wp-json/zalvorix/v1/iap/pending-order', {
                    method: 'GET',
                    credentials: 'include'
                  }).then(function(r) { return r.json(); }).then(function(j) {
                    clearTimeout(timer);
                    finish(j && j.success && j.order_id ? j : null);
                  }).catch(function() {
                    clearTimeout(timer);
                    finish(null);
                  });
                } catch (e) {
                  finish(null);
                }
              }

              function startNativePurchase(sku, extraPayload) {
                // Plan picker must never open Bazaar — only checkout-2 / place_order.
                if (isRtclPlanSelectionPage()) {
                  var idOnly = normalizeSku(sku);
                  if (idOnly && window.__zalvorixRtclFreshSelection) {
                    rememberSku(idOnly, 'rtcl-deferred');
                  }
                  return false;
                }
                var id = normalizeSku(sku);
                if (!id) {
                  return false;
                }
                rememberSku(id);

                if (extraPayload) {
                  ZalvoRixNativeBilling.purchase(JSON.stringify({ sku: id, type: resolveType(id), payload: extraPayload }));
                  return true;
                }

                fetchPendingOrder(function(orderInfo) {
                  var request = {
                    sku: id,
                    type: resolveType(id),
                    payload: buildPurchasePayload(id, orderInfo)
                  };
                  ZalvoRixNativeBilling.purchase(JSON.stringify(request));
                });
                return true;
              }

              function lockWindowFn(name, fn) {
                try {
                  Object.defineProperty(window, name, {
                    configurable: true,
                    enumerable: false,
                    get: function() { return fn; },
                    set: function() { /* ignore site stub overwrite */ }
                  });
                } catch (e) {
                  try { window[name] = fn; } catch (e2) {}
                }
              }

              function siteBuyHandler(productSku, payload) {
                if (isRtclPlanSelectionPage()) {
                  var id = normalizeSku(productSku);
                  if (id) {
                    window.__zalvorixRtclFreshSelection = true;
                    clearStorySelection();
                    rememberSku(id, 'rtcl-site-buy');
                  }
                  return;
                }
                startNativePurchase(productSku, payload);
              }

              window.__zalvorixBlockWebGateway = function(url) {
                if (isRtclPlanSelectionPage()) {
                  try { console.warn('[ZalvoRix] ignore gateway on membership picker:', url || ''); } catch (e) {}
                  return;
                }
                var pending = window.__zalvorixPendingSku;
                if (isKnownSku(pending)) {
                  startNativePurchase(pending, null);
                  return;
                }
                try {
                  console.warn('[ZalvoRix] blocked web gateway:', url || '');
                } catch (e) {}
              };

              var previousOnResult = window.ZalvoRixBilling && window.ZalvoRixBilling.onResult
                ? window.ZalvoRixBilling.onResult
                : null;

              window.ZalvoRixBilling = {
                __initialized: true,
                market: market,
                getMarket: function() { return ZalvoRixNativeBilling.getMarket(); },
                getAppInfo: function() { return JSON.parse(ZalvoRixNativeBilling.getAppInfo()); },
                purchase: function(request) {
                  if (typeof request === 'string') {
                    if (request.trim().charAt(0) !== '{') {
                      startNativePurchase(request, null);
                      return;
                    }
                    try {
                      var parsed = JSON.parse(request);
                      if (parsed && parsed.sku && !isKnownSku(parsed.sku)) {
                        console.warn('[ZalvoRix] ignore unknown sku:', parsed.sku);
                        return;
                      }
                    } catch (e) {}
                    ZalvoRixNativeBilling.purchase(request);
                    return;
                  }
                  if (request && request.sku && !isKnownSku(request.sku)) {
                    console.warn('[ZalvoRix] ignore unknown sku:', request.sku);
                    return;
                  }
                  var payload = JSON.stringify(request || {});
                  ZalvoRixNativeBilling.purchase(payload);
                },
                consume: function(purchaseToken) {
                  ZalvoRixNativeBilling.consume(purchaseToken || '');
                },
                queryPurchases: function() {
                  ZalvoRixNativeBilling.queryPurchases();
                },
                onResult: previousOnResult
              };

              lockWindowFn('buyFromBazzar', siteBuyHandler);
              lockWindowFn('buyFromBazaar', siteBuyHandler);
              lockWindowFn('buyFromBazar', siteBuyHandler);
              lockWindowFn('buyFromMelderel', siteBuyHandler);
              lockWindowFn('buyFromCafeBazaar', siteBuyHandler);
              lockWindowFn('purchaseFromBazaar', siteBuyHandler);

              window.isZalvoRixApp = true;
              window.ZalvoRixMarket = market;
              document.documentElement.setAttribute('data-zalvorix-app', '1');
              document.documentElement.setAttribute('data-zalvorix-market', market);

              function isCheckoutContext() {
                var path = (window.location.pathname || '').toLowerCase();
                var href = (window.location.href || '').toLowerCase();
                if (path.indexOf('checkout') !== -1 ||
                    path.indexOf('order-pay') !== -1 ||
                    path.indexOf('order-received') !== -1 ||
                    path.indexOf('membership') !== -1 ||
                    path.indexOf('checkout-2') !== -1 ||
                    href.indexOf('checkout') !== -1 ||
                    href.indexOf('order-pay') !== -1) {
                  return true;
                }
                if (document.querySelector(
                  'input.rtcl-checkout-pricing, input[name="pricing_id"], #rtcl-checkout-submit-btn, ' +
                  '#zalvorix-story-form, .zalvorix-slot-selector, #zalvorix-selected-slot, ' +
                  'form.checkout, form.woocommerce-checkout, #order_review, #payment, .wc_payment_methods, ul.payment_methods'
                )) {
                  return true;
                }
                var bodyText = '';
                try { bodyText = document.body ? (document.body.innerText || '') : ''; } catch (e) {}
                if (bodyText.indexOf('هیچ روش پرداختی موجود نیست') !== -1) return true;
                if (bodyText.indexOf('زیبال') !== -1 || bodyText.toLowerCase().indexOf('zibal') !== -1) {
                  if (bodyText.indexOf('روش پرداخت') !== -1 ||
                      bodyText.indexOf('درگاه') !== -1 ||
                      bodyText.indexOf('پرداخت') !== -1) {
                    return true;
                  }
                }
                return false;
              }

              // Membership plan picker (must go to checkout-2 before Bazaar).
              function isRtclPlanSelectionPage() {
                var path = (window.location.pathname || '').toLowerCase();
                var hasRtcl = !!document.querySelector(
                  '#rtcl-checkout-submit-btn, input.rtcl-checkout-pricing, input[name="pricing_id"]'
                );
                if (!hasRtcl) return false;
                if (path.indexOf('checkout-2') !== -1) return false;
                if (document.getElementById('place_order')) return false;
                if (path.indexOf('membership') !== -1) return true;
                // RTCL picker without Woo place_order button.
                return true;
              }

              function resetRtclVisitSelection() {
                if (!isRtclPlanSelectionPage()) return;
                if (window.__zalvorixRtclVisitReset) return;
                window.__zalvorixRtclVisitReset = true;
                window.__zalvorixRtclFreshSelection = false;
                window.__zalvorixRtclIgnoreChangeUntil = Date.now() + 1000;

                // Drop membership SKU remembered from a previous visit.
                var stored = skuFromStorage() || normalizeSku(window.__zalvorixPendingSku);
                var source = pendingSkuSource();
                if (isMembershipSku(stored) || /^rtcl/i.test(source) || source === 'membership' || source === 'cart-membership') {
                  clearRememberedSku();
                }

                var radios = document.querySelectorAll(
                  'input.rtcl-checkout-pricing, input[name="pricing_id"][type="radio"]'
                );
                for (var i = 0; i < radios.length; i++) {
                  radios[i].checked = false;
                }
              }

              function markRtclFreshSelection() {
                if (Date.now() < (window.__zalvorixRtclIgnoreChangeUntil || 0)) {
                  return;
                }
                window.__zalvorixRtclFreshSelection = true;
                clearStorySelection();
                var sku = skuFromRtclCheckout();
                if (sku) rememberSku(sku, 'rtcl-change');
              }

              function requireRtclFreshSelection(ev) {
                if (window.__zalvorixRtclFreshSelection && skuFromRtclCheckout()) {
                  return true;
                }
                if (ev) {
                  ev.preventDefault();
                  ev.stopPropagation();
                  if (ev.stopImmediatePropagation) ev.stopImmediatePropagation();
                }
                alert('لطفاً ابتدا یکی از پلن‌های اشتراک را انتخاب کنید.');
                return false;
              }

              function isPaymentMethodsPage() {
                var path = (window.location.pathname || '').toLowerCase();
                var href = (window.location.href || '').toLowerCase();

                // Membership plan picker must proceed to checkout-2 first.
                if (path.indexOf('/checkout/membership') !== -1 ||
                    path.indexOf('membership') !== -1 ||
                    isRtclPlanSelectionPage()) {
                  return false;
                }

                if (path.indexOf('checkout-2') !== -1 ||
                    path.indexOf('order-pay') !== -1 ||
                    /\/checkout\/?$/.test(path) ||
                    href.indexOf('order-pay') !== -1) {
                  return true;
                }
                if (document.querySelector(
                  '#payment, form.woocommerce-checkout, form.checkout, ' +
                  'ul.wc_payment_methods, ul.payment_methods, #place_order'
                )) {
                  // Story upload form alone is not a payment page.
                  if (document.getElementById('zalvorix-story-form') &&
                      !document.querySelector('#payment, form.woocommerce-checkout, #place_order')) {
                    return false;
                  }
                  return true;
                }
                return false;
              }

              function removeInjectedPayUi() {
                var existing = document.getElementById('zalvorix-bazaar-pay');
                if (existing && existing.parentNode) {
                  existing.parentNode.removeChild(existing);
                }
                var orphanRadio = document.getElementById('payment_method_zalvorix_bazaar');
                if (orphanRadio) {
                  var wrap = orphanRadio.closest
                    ? orphanRadio.closest('li.payment_method_zalvorix_bazaar, #zalvorix-bazaar-pay')
                    : null;
                  if (wrap && wrap.parentNode) wrap.parentNode.removeChild(wrap);
                  else if (orphanRadio.parentNode) orphanRadio.parentNode.removeChild(orphanRadio);
                }
              }

              function isWebGatewayItem(li) {
                if (!li) return false;
                if (li.id === 'zalvorix-bazaar-pay') return false;
                if (li.querySelector && li.querySelector('#payment_method_zalvorix_bazaar, #zalvorix-bazaar-pay')) {
                  return false;
                }
                var input = li.querySelector
                  ? li.querySelector('input[name="payment_method"], input[type="radio"]')
                  : null;
                var val = input ? String(input.value || '').toLowerCase() : '';
                var id = input ? String(input.id || '').toLowerCase() : '';
                var cls = String(li.className || '').toLowerCase();
                var text = String(li.innerText || li.textContent || '').toLowerCase();
                var blob = cls + ' ' + val + ' ' + id + ' ' + text;
                if (blob.indexOf('zalvorix_bazaar') !== -1 || blob.indexOf('کافه') !== -1) return false;
                return /zibal|زیبال|zarinpal|زرین|idpay|آیدی\s*پی|nextpay|نکست\s*پی|pay\.ir|shaparak|pep|sep\.|درگاه\s*بانک|درگاه\s*اینترنتی|پرداخت\s*آنلاین|سامان|ملت|پارسیان/.test(blob);
              }

              function hideWebGateways() {
                var items = document.querySelectorAll(
                  'li.wc_payment_method, li.payment_method, ul.payment_methods > li, #payment li, .payment_methods li'
                );
                for (var i = 0; i < items.length; i++) {
                  var li = items[i];
                  if (!isWebGatewayItem(li)) continue;
                  li.style.display = 'none';
                  li.setAttribute('data-zalvorix-hidden-gateway', '1');
                  var input = li.querySelector('input[name="payment_method"], input[type="radio"]');
                  if (input) {
                    input.checked = false;
                    input.disabled = true;
                  }
                }

                // Hide empty-payment notices after we inject our method.
                var notices = document.querySelectorAll(
                  '.woocommerce-info, .woocommerce-notice, .woocommerce-error, .woocommerce-message'
                );
                for (var n = 0; n < notices.length; n++) {
                  var t = notices[n].innerText || '';
                  if (t.indexOf('هیچ روش پرداختی موجود نیست') !== -1 ||
                      t.toLowerCase().indexOf('no payment method') !== -1) {
                    notices[n].style.display = 'none';
                  }
                }
              }

              function mountBazaarPaymentMethod() {
                // Never show the injected Cafe Bazaar payment box on any page.
                removeInjectedPayUi();
                if (!isPaymentMethodsPage()) return;
                hideWebGateways();
                // Quietly resolve/remember SKU for native purchase on site pay buttons.
                resolveCheckoutSku();
              }

              function payWithSelectedSku() {
                var sku = resolveCheckoutSku();
                if (!startNativePurchase(sku, null)) {
                  alert('محصول انتخاب‌شده شناسایی نشد. لطفاً جایگاه استوری یا پلن اشتراک را انتخاب کنید.');
                }
              }

              function selectedPaymentIsWebGateway() {
                var checked = document.querySelector('input[name="payment_method"]:checked');
                if (!checked) return false;
                if (checked.id === 'payment_method_zalvorix_bazaar' ||
                    checked.value === 'zalvorix_bazaar') {
                  return false;
                }
                var li = checked.closest ? checked.closest('li') : null;
                return isWebGatewayItem(li || checked.parentElement);
              }

              if (!window.__zalvorixCheckoutUiBound) {
                window.__zalvorixCheckoutUiBound = true;

                // Story slot selection + type change (remember only; no payment UI)
                document.addEventListener('click', function(ev) {
                  var slotItem = ev.target && ev.target.closest
                    ? ev.target.closest('.zalvorix-slot-item[data-slot]')
                    : null;
                  if (slotItem && !slotItem.classList.contains('unavailable')) {
                    var slot = slotItem.getAttribute('data-slot');
                    var hidden = document.getElementById('zalvorix-selected-slot');
                    if (hidden) hidden.value = slot || '';
                    rememberStorySelection(slot, getStoryType());
                  }
                }, true);

                document.addEventListener('change', function(ev) {
                  if (!ev.target) return;
                  if (ev.target.id === 'zalvorix-story-type') {
                    rememberStorySelection(
                      (document.getElementById('zalvorix-selected-slot') || {}).value,
                      ev.target.value
                    );
                    return;
                  }
                  if (ev.target.matches &&
                      (ev.target.matches('input.rtcl-checkout-pricing') ||
                       ev.target.name === 'pricing_id')) {
                    markRtclFreshSelection();
                    if (isPaymentMethodsPage()) hideWebGateways();
                    return;
                  }
                  if (ev.target.name === 'payment_method') {
                    var li = ev.target.closest ? ev.target.closest('li') : null;
                    if (isWebGatewayItem(li || ev.target.parentElement)) {
                      ev.target.checked = false;
                      hideWebGateways();
                    }
                  }
                }, true);

                document.addEventListener('click', function(ev) {
                  var t = ev.target;
                  if (!t) return;

                  // Selecting a membership plan (label/radio click).
                  var pricing = t.closest
                    ? t.closest('input.rtcl-checkout-pricing, label, [data-pricing], .rtcl-checkout-pricing')
                    : null;
                  if (pricing) {
                    var input = null;
                    if (pricing.matches && pricing.matches('input.rtcl-checkout-pricing, input[name="pricing_id"]')) {
                      input = pricing;
                    } else if (pricing.querySelector) {
                      input = pricing.querySelector('input.rtcl-checkout-pricing, input[name="pricing_id"]');
                    }
                    if (input || (t.matches && t.matches('input.rtcl-checkout-pricing, input[name="pricing_id"]'))) {
                      setTimeout(markRtclFreshSelection, 0);
                    }
                  }

                  // RTCL "اقدام به پرداخت": need a fresh plan selection this visit.
                  if (t.id === 'rtcl-checkout-submit-btn' ||
                      (t.closest && t.closest('#rtcl-checkout-submit-btn'))) {
                    if (!requireRtclFreshSelection(ev)) return;
                    clearStorySelection();
                    var rtclSku = skuFromRtclCheckout();
                    if (rtclSku) {
                      if (isStorySku(window.__zalvorixPendingSku) || isStorySku(skuFromStorage())) {
                        clearRememberedSku();
                      }
                      rememberSku(rtclSku, 'rtcl-submit');
                    }
                    return;
                  }

                  var placeOrder = t.id === 'place_order' ||
                    (t.closest && t.closest('#place_order, button[name="woocommerce_checkout_place_order"]'));
                  if (!placeOrder) return;
                  // Capture before site OTP handlers (verifyOTPbilling).
                  if (resolveCheckoutSku() || selectedPaymentIsWebGateway() || isPaymentMethodsPage()) {
                    ev.preventDefault();
                    ev.stopPropagation();
                    if (ev.stopImmediatePropagation) ev.stopImmediatePropagation();
                    payWithSelectedSku();
                  }
                }, true);

                document.addEventListener('submit', function(ev) {
                  var form = ev.target;

                  // Story upload form: remember selected slot/type before redirect to cart.
                  if (form && form.id === 'zalvorix-story-form') {
                    rememberStorySelection(
                      (document.getElementById('zalvorix-selected-slot') || {}).value,
                      getStoryType()
                    );
                    return;
                  }

                  // RTCL membership form: require fresh selection, then allow checkout-2.
                  var isRtcl = form && (
                    (form.querySelector && form.querySelector('input.rtcl-checkout-pricing')) ||
                    (form.querySelector && form.querySelector('input[name="pricing_id"]')) ||
                    (form.querySelector && form.querySelector('#rtcl-checkout-submit-btn'))
                  );
                  if (isRtcl && isRtclPlanSelectionPage()) {
                    if (!requireRtclFreshSelection(ev)) return;
                    clearStorySelection();
                    var rtclSku2 = skuFromRtclCheckout();
                    if (rtclSku2) {
                      if (isStorySku(window.__zalvorixPendingSku) || isStorySku(skuFromStorage())) {
                        clearRememberedSku();
                      }
                      rememberSku(rtclSku2, 'rtcl-form-submit');
                    }
                    return;
                  }

                  if (!isPaymentMethodsPage()) return;
                  var isWooCheckout = form && form.classList &&
                    (form.classList.contains('checkout') || form.classList.contains('woocommerce-checkout'));
                  if (!selectedPaymentIsWebGateway() &&
                      !isWooCheckout &&
                      !skuFromWooCartStory() &&
                      !resolveCheckoutSku()) {
                    return;
                  }
                  ev.preventDefault();
                  ev.stopPropagation();
                  payWithSelectedSku();
                }, true);
              }

              resetRtclVisitSelection();
              mountBazaarPaymentMethod();
              if (!window.__zalvorixCheckoutObserver) {
                try {
                  var scheduled = null;
                  window.__zalvorixCheckoutObserver = new MutationObserver(function() {
                    if (scheduled) return;
                    scheduled = setTimeout(function() {
                      scheduled = null;
                      resetRtclVisitSelection();
                      mountBazaarPaymentMethod();
                    }, 250);
                  });
                  window.__zalvorixCheckoutObserver.observe(document.documentElement, {
                    childList: true,
                    subtree: true
                  });
                } catch (e) {}
              }
            })();
        """.trimIndent()
        // evaluateJavascript gets no result callback here. Re-running the script on one page
        // replaces window.ZalvoRixBilling but keeps any onResult already set. It also redefines
        // the site buy functions as getter properties whose setters ignore writes, so a plain
        // assignment by the site leaves siteBuyHandler in place. The __zalvorixCheckoutUiBound and
        // __zalvorixCheckoutObserver flags stop duplicate listeners and observers. The observer
        // folds DOM changes into one run per 250 ms of resetRtclVisitSelection and
        // mountBazaarPaymentMethod. On payment pages these hide web gateway items and uncheck and
        // disable their radios.
        webView.evaluateJavascript(script, null)
    }

    /**
     * Lets native code that refused to load a web payment URL hand that event to the page. When
     * the page holds a known pending SKU, the script starts a native purchase for it. On the RTCL
     * plan picker, or when no known SKU is pending, the page only logs the URL to the console.
     */
    fun onWebPaymentBlocked(webView: WebView, blockedUrl: String) {
        // blockedUrl goes through JSONObject.quote, so quotes and backslashes in it stay inside
        // the string literal. The RTCL plan picker is detected as a page that has RTCL pricing
        // inputs or its submit button, whose path lacks checkout-2, and that has no place_order
        // element. On that page, purchases are deferred until checkout-2 or place_order.
        val script = """
            (function() {
              if (typeof window.__zalvorixBlockWebGateway === 'function') {
                window.__zalvorixBlockWebGateway(${JSONObject.quote(blockedUrl)});
              }
            })();
            """.trimIndent()
        // If injectApi's script has not run on the current page, the typeof check turns this into
        // a no-op instead of a page error.
        webView.evaluateJavascript(script, null)
    }

    /**
     * onVerifyDone acts only on its first call. For already_processed or cached responses, it
     * consumes the token unless productType is subscription, then follows redirect_url or alerts.
     * Otherwise it consumes the same way and alerts, then redirects when redirect_url is set.
     * Target fields are derived from the SKU and payload. For example, SKU 2635 with payload
     * listing_id=55 sends targetId 55 and targetType ad_promotion. A ZALVORIX-SLOT- SKU with
     * story_id=9 sends targetId 9 and targetType story, and no story_id means no target.
     */
    private fun dispatchResult(result: BillingResult) {
        // The result JSON is quoted and then parsed in the page, so callbacks get a plain object.
        // It goes to window.ZalvoRixBilling.onResult, window.ZalvoRixBilling_onResult and
        // window.onBazaarPurchaseResult, each only if it is a function, and then to a
        // zalvorix-iap-result event. A successful result with a purchase clears the pending SKU
        // and story keys and copies the purchase fields. It pulls wc_order_id, order_key and
        // listing_id out of the payload, and POSTs with cookies to the verify path on the page's
        // origin. Other failures alert unless the code is a cancel, consume or query code.
        val script = """
            (function() {
              var result = JSON.parse(${JSONObject.quote(result.toJson().toString())});
              if (window.ZalvoRixBilling && typeof window.ZalvoRixBilling.onResult === 'function') {
                window.ZalvoRixBilling.onResult(result);
              }
              if (typeof window.ZalvoRixBilling_onResult === 'function') {
                window.ZalvoRixBilling_onResult(result);
              }
              if (typeof window.onBazaarPurchaseResult === 'function') {
                window.onBazaarPurchaseResult(result);
              }
              try {
                window.dispatchEvent(new CustomEvent('zalvorix-iap-result', { detail: result }));
              } catch (e) {}

              if (result.success && result.purchase) {
                try { sessionStorage.removeItem('zalvorix_pending_sku'); } catch (e) {}
                try { sessionStorage.removeItem('zalvorix_story_slot'); } catch (e) {}
                try { sessionStorage.removeItem('zalvorix_story_type'); } catch (e) {}

                var verifyBody = {
                  market: result.purchase.market,
                  packageName: result.purchase.packageName,
                  sku: result.purchase.sku,
                  productType: result.purchase.productType,
                  purchaseToken: result.purchase.purchaseToken,
                  orderId: result.purchase.orderId,
                  payload: result.purchase.payload,
                  signature: result.purchase.signature,
                  originalJson: result.purchase.originalJson
                };
                try {
                  var p = String(result.purchase.payload || '');
                  var om = p.match(/(?:wc[_-]?order|order)[_-]?id[=:](\d+)/i);
                  if (om) verifyBody.wc_order_id = om[1];
                  var ok = p.match(/order_key[=:]([A-Za-z0-9_\-]+)/i);
                  if (ok) verifyBody.order_key = ok[1];
                  var lm = p.match(/listing_id[=:](\d+)/i);
                  if (lm) verifyBody.listing_id = lm[1];
                } catch (e) {}

                var verifyDone = false;
                function onVerifyDone(ok, data) {
                  if (verifyDone) return;
                  verifyDone = true;
                  if (!ok) {
                    try {
                      window.dispatchEvent(new CustomEvent('zalvorix-iap-verified', {
                        detail: { ok: false, data: data || null, purchase: result.purchase }
                      }));
                    } catch (e) {}
                    alert((data && (data.message || data.code)) ? ('خطا: ' + (data.message || data.code)) : 'تأیید خرید ناموفق بود.');
                    return;
                  }
                  try {
                    window.dispatchEvent(new CustomEvent('zalvorix-iap-verified', {
                      detail: { ok: true, data: data || null, purchase: result.purchase }
                    }));
                  } catch (e) {}

                  // خرید قبلا پردازش شده (توکن تکراری/مصرف‌نشده):
                  // ⚠️ ابتدا توکن را مصرف می‌کنیم تا خرید بعدی توکن تازه بگیرد
                  // (بدون این، توکن قدیمی مصرف‌نشده می‌ماند و همیشه «قبلا خریداری شده» می‌آید)
                  if (data && (data.code === 'already_processed' || data.cached)) {
                    try {
                      var stalePt = result.purchase && result.purchase.purchaseToken;
                      if (stalePt && result.purchase.productType !== 'subscription') {
                        ZalvoRixNativeBilling.consume(stalePt);
                      }
                    } catch (e) {}
                    var prevRedirect = data && data.redirect_url;
                    if (prevRedirect) {
                      try { window.location.href = prevRedirect; } catch (e) {}
                      return;
                    }
                    var prevOid = data && data.entitlement && data.entitlement.wc_order_id;
                    alert(prevOid
                      ? ('این خرید قبلا ثبت شده است (سفارش #' + prevOid + '). توکن قبلی مصرف شد؛ خرید بعدی انجام می‌شود.')
                      : 'این خرید قبلا ثبت شده است. توکن قبلی مصرف شد.');
                    return;
                  }

                  // مصرف خودکار برای محصولات مصرفی (استوری/ارتقای آگهی) — اشتراک نه
                  try {
                    var pt = result.purchase && result.purchase.purchaseToken;
                    if (pt && result.purchase.productType !== 'subscription') {
                      ZalvoRixNativeBilling.consume(pt);
                    }
                  } catch (e) {}

                  var oid = data && (data.wc_order_id || (data.entitlement && data.entitlement.wc_order_id));
                  var redirectUrl = data && data.redirect_url;
                  if (redirectUrl) {
                    alert(oid
                      ? ('پرداخت تأیید و سفارش #' + oid + ' ثبت شد. در حال انتقال به صفحه تشکر...')
                      : 'پرداخت تأیید شد. در حال انتقال...');
                    try { window.location.href = redirectUrl; } catch (e) {}
                  } else {
                    alert(oid
                      ? ('پرداخت تأیید و سفارش #' + oid + ' ثبت شد.')
                      : 'پرداخت تأیید شد و سرویس در حال فعال‌سازی است.');
                  }
                }

                // targetId/targetType برای ارتقای آگهی و استوری (قرارداد افزونه zalvorix-iab-bridge)
                try {
                  var pp = String(result.purchase.payload || '');
                  var listingMatch = pp.match(/listing_id[=:](\d+)/i);
                  var storyMatch = pp.match(/story_id[=:](\d+)/i);
                  var skuStr = String(result.purchase.sku || '');
                  if (skuStr.indexOf('ZALVORIX-SLOT-') === 0 && storyMatch) {
                    verifyBody.targetId = parseInt(storyMatch[1], 10);
                    verifyBody.targetType = 'story';
                  } else if (skuStr === '2601' || skuStr === '2635' || skuStr === '3644') {
                    if (listingMatch) verifyBody.targetId = parseInt(listingMatch[1], 10);
                    verifyBody.targetType = 'ad_promotion';
                  }
                } catch (e) {}

                var origin = window.location.origin || '';
                var VERIFY_URL = origin + '/wp-json/zalvorix/v1/iap/verify';
                fetch(VERIFY_URL, {
                  method: 'POST',
                  headers: { 'Content-Type': 'application/json' },
                  credentials: 'include',
                  body: JSON.stringify(verifyBody)
                }).then(function(r) {
                  return r.json().catch(function() {
                    return { success: false, message: 'پاسخ نامعتبر از سرور (' + r.status + ')' };
                  });
                }).then(function(j) {
                  onVerifyDone(j && j.success, j);
                }).catch(function() {
                  onVerifyDone(false, { message: 'خطا در ارتباط با سرور برای تایید خرید.' });
                });
              } else if (!result.success && result.code !== 'purchase_canceled' &&
                  result.code !== 'consume_failed' && result.code !== 'consume_succeeded' &&
                  result.code !== 'query_failed' && result.code !== 'query_succeeded') {
                alert(result.message || 'پرداخت ناموفق بود.');
              }
            })();
        """.trimIndent()
        // The script is handed to webViewHost as a string rather than evaluated here, so the host
        // decides where and when it runs. The consume calls made inside it come back into this
        // bridge through the JavascriptInterface.
        webViewHost.deliverBillingResult(script)
    }

    /**
     * This is the fallback that resolveProductType uses for SKUs not in BazaarProducts. Only these
     * three IDs are treated as subscriptions, and every other string, including an empty one, is
     * CONSUMABLE.
     */
    private fun inferType(sku: String): ProductType = when (sku) {
        "6068", "6069", "6070" -> ProductType.SUBSCRIPTION
        else -> ProductType.CONSUMABLE
    }
}
