/*
 * Decides whether pull-to-refresh around a WebView should be held back by combining a flag pushed
 * from page JavaScript with the WebView's own scroll position. The injected script sets itself up
 * once per page. It re-evaluates on touches, scrolls, resizes, visibility changes, DOM mutations
 * and a 400 ms timer, and reports one boolean through the JavaScript interface. Android calls
 * onScrollState on a background bridge thread rather than the UI thread. For that reason the flag
 * is atomic and listener calls are posted to the main looper. reset clears the flag and always
 * notifies the listener with false.
 */
package ir.zalvorix.bazaar.webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks whether pull-to-refresh on the outer [WebView] should be blocked, based on
 * the scroll state reported by [installScript] through the [JS_NAME] interface.
 */
class WebViewScrollGate {
    /**
     * Holds the last value reported by the page script. The bridge thread writes it and UI code
     * reads it, so it is an AtomicBoolean.
     */
    private val blockPullRefresh = AtomicBoolean(false)
    /**
     * Posts onBlockChanged calls to the main thread, whichever thread reported the change.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile so that a listener assigned on one thread is seen by the bridge thread that reads
     * it in onScrollState.
     */
    @Volatile
    var onBlockChanged: ((Boolean) -> Unit)? = null

    /**
     * Reflects only the script-reported flag. Unlike shouldBlockPullRefresh, it ignores the
     * WebView's own scroll position.
     */
    val isBlocked: Boolean
        get() = blockPullRefresh.get()

    /**
     * Blocks when either the script flag is set or the WebView is not at its top. For example,
     * with the flag false, scrollY 0 and canScrollVertically(-1) true, the result is still true.
     */
    fun shouldBlockPullRefresh(webView: WebView): Boolean {
        // Returns early without querying the view when the script has already asked for blocking.
        if (blockPullRefresh.get()) return true
        // A direction of -1 asks whether content can still scroll upward, so true means the view
        // is below its top edge.
        return webView.scrollY > 0 || webView.canScrollVertically(-1)
    }

    /**
     * Invoked from the script's report(). The parameter shadows the field, so the field is reached
     * as this.blockPullRefresh.
     */
    @JavascriptInterface
    fun onScrollState(blockPullRefresh: Boolean) {
        // getAndSet stores the new value and returns the old one in one atomic step. If the old
        // value was false and true arrives, changed is true; a second true report gives false and
        // posts nothing.
        val changed = this.blockPullRefresh.getAndSet(blockPullRefresh) != blockPullRefresh
        if (changed) {
            // The current listener is captured as cb before posting, so the posted call uses the
            // listener present at report time.
            onBlockChanged?.let { cb ->
                mainHandler.post { cb(blockPullRefresh) }
            }
        }
    }

    /**
     * Unlike onScrollState, this notifies even when the flag was already false, so the listener
     * can receive repeated false values.
     */
    fun reset() {
        blockPullRefresh.set(false)
        onBlockChanged?.let { cb ->
            mainHandler.post { cb(false) }
        }
    }

    companion object {
        /**
         * The script calls window.ZalvoRixScroll.onScrollState, so the interface must be added
         * under this same name for reports to arrive.
         */
        const val JS_NAME = "ZalvoRixScroll"

        /**
         * Self-invoking script. A global marker makes a repeat injection only re-run refresh
         * instead of binding its listeners twice. The page counts as blocked when it is scrolled
         * more than 1 px, or when a sampled point or one of the first 500 matching visible
         * elements is a nested scroller or an overlay panel. A nested scroller has overflow auto,
         * scroll or overlay with over 2 px of hidden content. An overlay panel is fixed, sticky or
         * absolute, covers at least 28% of the viewport, and is fixed or has z-index 10 or more.
         * Boxes about as tall as the document count as the main scroller and are skipped.
         */
        val installScript: String =
            """
            (function() {
              if (window.__zalvorixScrollGateBound) {
                try { window.__zalvorixScrollGateRefresh && window.__zalvorixScrollGateRefresh(); } catch (e) {}
                return;
              }
              window.__zalvorixScrollGateBound = true;

              function report(block) {
                try {
                  if (window.ZalvoRixScroll && window.ZalvoRixScroll.onScrollState) {
                    window.ZalvoRixScroll.onScrollState(!!block);
                  }
                } catch (e) {}
              }

              function isMainScroller(el) {
                if (!el) return true;
                if (el === document || el === document.documentElement || el === document.body) {
                  return true;
                }
                try {
                  var se = document.scrollingElement;
                  if (el === se) return true;
                  var docH = Math.max(
                    (document.documentElement && document.documentElement.scrollHeight) || 0,
                    (document.body && document.body.scrollHeight) || 0
                  );
                  var vh = window.innerHeight || 0;
                  if (docH > 0 && el.scrollHeight >= docH - 4 && el.clientHeight >= vh - 8) {
                    return true;
                  }
                } catch (e) {}
                return false;
              }

              function isVisible(el) {
                try {
                  var r = el.getBoundingClientRect();
                  if (!r || r.width < 8 || r.height < 8) return false;
                  var vh = window.innerHeight || 0;
                  var vw = window.innerWidth || 0;
                  if (r.bottom < 0 || r.right < 0 || r.top > vh || r.left > vw) return false;
                  var st = window.getComputedStyle(el);
                  if (!st) return false;
                  if (st.display === 'none' || st.visibility === 'hidden' || st.opacity === '0') {
                    return false;
                  }
                  return true;
                } catch (e) {
                  return false;
                }
              }

              function isNestedScrollable(el) {
                if (!el || isMainScroller(el)) return false;
                try {
                  var st = window.getComputedStyle(el);
                  if (!st) return false;
                  var oy = st.overflowY;
                  var ox = st.overflowX;
                  var canY = (oy === 'auto' || oy === 'scroll' || oy === 'overlay') &&
                    (el.scrollHeight > el.clientHeight + 2);
                  var canX = (ox === 'auto' || ox === 'scroll' || ox === 'overlay') &&
                    (el.scrollWidth > el.clientWidth + 2);
                  return canY || canX;
                } catch (e) {
                  return false;
                }
              }

              function isOverlayPanel(el) {
                if (!el || isMainScroller(el)) return false;
                try {
                  var st = window.getComputedStyle(el);
                  if (!st) return false;
                  var pos = st.position;
                  if (pos !== 'fixed' && pos !== 'sticky' && pos !== 'absolute') return false;
                  if (!isVisible(el)) return false;
                  var r = el.getBoundingClientRect();
                  var vh = window.innerHeight || 0;
                  var vw = window.innerWidth || 0;
                  // Large sheet / drawer / modal covering a big part of the screen.
                  var area = Math.max(0, r.width) * Math.max(0, r.height);
                  var screen = Math.max(1, vw * vh);
                  if (area / screen < 0.28) return false;
                  // Prefer panels that look like UI chrome overlays.
                  var z = parseInt(st.zIndex, 10);
                  if (!isNaN(z) && z >= 10) return true;
                  if (pos === 'fixed') return true;
                  return false;
                } catch (e) {
                  return false;
                }
              }

              function pageScrolled() {
                var y = window.pageYOffset ||
                  (document.documentElement && document.documentElement.scrollTop) ||
                  (document.body && document.body.scrollTop) || 0;
                return y > 1;
              }

              function hasNestedUnderPoint(x, y) {
                var el = null;
                try { el = document.elementFromPoint(x, y); } catch (e) {}
                var guard = 0;
                while (el && guard < 60) {
                  if (isNestedScrollable(el) || isOverlayPanel(el)) return true;
                  el = el.parentElement;
                  guard++;
                }
                return false;
              }

              function hasVisibleNestedScroller() {
                // Sample several points so sheets/lists are found even without a touch.
                var vw = window.innerWidth || 0;
                var vh = window.innerHeight || 0;
                var pts = [
                  [0.50, 0.12], [0.50, 0.28], [0.50, 0.45], [0.50, 0.62], [0.50, 0.78],
                  [0.18, 0.40], [0.82, 0.40], [0.50, 0.90]
                ];
                for (var i = 0; i < pts.length; i++) {
                  if (hasNestedUnderPoint(vw * pts[i][0], vh * pts[i][1])) return true;
                }

                var nodes = document.querySelectorAll(
                  'div,ul,ol,section,aside,nav,main,article,[role="dialog"],[role="list"],[class*="modal"],[class*="drawer"],[class*="sheet"],[class*="popup"],[class*="overlay"],[class*="category"]'
                );
                var limit = Math.min(nodes.length, 500);
                for (var j = 0; j < limit; j++) {
                  var el = nodes[j];
                  if (!isVisible(el)) continue;
                  if (isNestedScrollable(el) || isOverlayPanel(el)) return true;
                }
                return false;
              }

              function refresh() {
                var block = pageScrolled() || hasVisibleNestedScroller();
                report(block);
              }

              window.__zalvorixScrollGateRefresh = refresh;

              document.addEventListener('touchstart', function(ev) {
                // Block immediately on any touch that starts over nested UI.
                var t = ev.touches && ev.touches[0];
                if (t && hasNestedUnderPoint(t.clientX, t.clientY)) {
                  report(true);
                  return;
                }
                refresh();
              }, { capture: true, passive: true });

              document.addEventListener('touchmove', function() {
                refresh();
              }, { capture: true, passive: true });

              document.addEventListener('scroll', function() {
                refresh();
              }, { capture: true, passive: true });

              window.addEventListener('resize', refresh, { passive: true });
              document.addEventListener('visibilitychange', refresh, { passive: true });

              try {
                var mo = new MutationObserver(function() { refresh(); });
                mo.observe(document.documentElement || document.body, {
                  childList: true,
                  subtree: true,
                  attributes: true,
                  attributeFilter: ['class', 'style', 'hidden', 'aria-hidden']
                });
              } catch (e) {}

              setInterval(refresh, 400);
              refresh();
            })();
            """.trimIndent()
    }
}
