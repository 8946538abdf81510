/*
 * Shows a market web page in a Compose screen: a WebView inside a pull-to-refresh layout, with
 * offline, error, splash and progress overlays on top. ZalvoRixWebScreen keeps the UI state in a
 * WebViewUiState plus separate holders for the online flag, the pending URL and the live WebView.
 * The inner ZalvoRixWebView builds the WebView once for each reloadKey value and reports page,
 * progress, error, permission and download events back through callbacks that update that state. A
 * network flow and the online flag decide whether a navigation goes ahead or is stopped, with its
 * URL saved for resumeBrowsing. File chooser and permission requests go through two activity
 * result launchers, and downloads go to the system DownloadManager, with an external viewer as
 * fallback.
 */
package ir.zalvorix.bazaar.webview

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import ir.zalvorix.bazaar.BuildConfig
import ir.zalvorix.bazaar.R
import ir.zalvorix.bazaar.billing.BillingBridge
import ir.zalvorix.bazaar.billing.MarketBilling
import ir.zalvorix.bazaar.billing.WebViewHost
import ir.zalvorix.bazaar.ui.components.BrandSplash
import ir.zalvorix.bazaar.ui.components.ErrorScreen
import ir.zalvorix.bazaar.ui.components.OfflineScreen
import ir.zalvorix.bazaar.ui.components.TopLoadProgress
import ir.zalvorix.bazaar.ui.theme.TealPrimary
import ir.zalvorix.bazaar.util.Constants
import ir.zalvorix.bazaar.util.MarketWebSignals
import ir.zalvorix.bazaar.util.NetworkMonitor
import ir.zalvorix.bazaar.util.PermissionBridge
import kotlinx.coroutines.flow.collectLatest

/**
 * Owns all screen state and passes event callbacks into ZalvoRixWebView. Because keys on remember
 * tie the bridges to activity, billing and webViewHost, a new activity gives new bridge objects,
 * while the rest of the state survives recomposition.
 */
@Composable
fun ZalvoRixWebScreen(
    activity: Activity,
    billing: MarketBilling,
    webViewHost: WebViewHost,
    url: String = Constants.marketEntryUrl(),
    onWebViewAttached: (WebView) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val networkMonitor = remember { NetworkMonitor(context) }
    // Rebuilt only when the activity instance changes.
    val permissionBridge = remember(activity) { PermissionBridge(activity) }
    val billingBridge = remember(activity, billing, webViewHost) {
        BillingBridge(activity, billing, webViewHost)
    }
    // The url parameter, whether given or defaulted, is passed through Constants.marketEntryUrl
    // again, and that result becomes the fallback target for every resume.
    val entryUrl = remember(url) { Constants.marketEntryUrl(url) }

    // Runs once when the screen enters composition; each new WebView also calls installCookies in
    // the factory.
    LaunchedEffect(Unit) { MarketWebSignals.installCookies() }

    // Starts with the entry URL, so resumeBrowsing has a non-blank target before any page reports
    // its own URL.
    var state by remember { mutableStateOf(WebViewUiState(currentUrl = entryUrl)) }
    // Seeded by a direct check, so the first factory run already knows whether it may call
    // loadUrl.
    var isOnline by remember { mutableStateOf(networkMonitor.isOnline()) }
    // Set from onWebViewAttached and cleared on dispose; it stays null until the factory has run.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var chromeClient by remember { mutableStateOf<ZalvoRixWebChromeClient?>(null) }
    // Each increment changes the key() around ZalvoRixWebView, which throws away the old view tree
    // and runs the factory again.
    var reloadKey by remember { mutableStateOf(0) }
    // URL to go back to after reconnecting. markOffline and the network collector set it;
    // resumeBrowsing and the reconnect branch clear it.
    var pendingNavigationUrl by remember { mutableStateOf<String?>(null) }
    var permissionRequest by remember { mutableStateOf<PermissionRequest?>(null) }
    // Gallery chooser intent held while the gallery permission dialog is open.
    var pendingFileChooserIntent by remember { mutableStateOf<Intent?>(null) }

    // Remembers where to continue, stops the page and shows the offline screen.
    fun markOffline(url: String? = null) {
        // A null url leaves any saved URL in place instead of erasing it.
        if (url != null) {
            pendingNavigationUrl = url
        }
        webView?.stopLoading()
        isOnline = false
        // hasError is cleared so that only the offline screen shows, not the error screen as well.
        state = state.copy(isLoading = false, hasError = false, isRefreshing = false)
    }

    // Picks the target in this order: the explicit resumeUrl, the saved pending URL, the last
    // non-blank currentUrl, then entryUrl. Example: went offline on a product page, so pending
    // holds that page, and retry loads marketEntryUrl(that page).
    fun resumeBrowsing(entryUrl: String, resumeUrl: String? = null) {
        isOnline = true
        val target = resumeUrl ?: pendingNavigationUrl ?: state.currentUrl.takeUnless { it.isBlank() } ?: entryUrl
        pendingNavigationUrl = null
        // isLoading true keeps showError false, so the overlay hides while the retry runs.
        state = state.copy(isLoading = true, progress = 0, hasError = false, isRefreshing = false)
        val view = webView
        if (view != null) {
            // Sets LOAD_DEFAULT here because the AndroidView update step set LOAD_CACHE_ONLY while
            // offline and has not rerun yet after isOnline changed.
            view.settings.cacheMode = WebSettings.LOAD_DEFAULT
            view.loadUrl(Constants.marketEntryUrl(target))
        } else {
            // With no WebView yet, bumping the key recreates ZalvoRixWebView, and its factory
            // loads the URL when online.
            reloadKey += 1
        }
    }

    // Hands the picker result to the chrome client, which holds the page's pending file callback.
    val fileChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        chromeClient?.handleFileChooserResult(result.resultCode, result.data)
    }

    // Shared by the notification request and the gallery request. An empty result map counts as a
    // denial, since granted needs at least one entry and every entry true.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.isNotEmpty() && permissions.values.all { it }
        permissionRequest?.let { pending ->
            if (granted) pending.grant(pending.resources) else pending.deny()
            permissionRequest = null
        }
        // The chooser opens if any gallery permission was already held or any was granted in this
        // reply, so a partial grant is enough. Otherwise the chooser is cancelled, which lets the
        // page's file input finish.
        pendingFileChooserIntent?.let { intent ->
            val galleryPermissions = permissionBridge.galleryPermissions()
            val hasGallery = galleryPermissions.any { permissionBridge.hasPermission(it) }
            if (hasGallery || permissions.filterKeys { it in galleryPermissions }.values.any { it }) {
                fileChooserLauncher.launch(intent)
            } else {
                chromeClient?.cancelFileChooser()
            }
            // Cleared so that a later, unrelated permission reply does not open the chooser again.
            pendingFileChooserIntent = null
        }
    }

    // These wrappers let the collector started once by LaunchedEffect(Unit) read current values
    // without restarting the effect.
    val currentWebView by rememberUpdatedState(webView)
    val currentUrl by rememberUpdatedState(state.currentUrl)
    val currentPendingUrl by rememberUpdatedState(pendingNavigationUrl)
    val currentIsOnline by rememberUpdatedState(isOnline)
    val currentHasError by rememberUpdatedState(state.hasError)

    LaunchedEffect(Unit) {
        networkMonitor.observe().collectLatest { online ->
            val wasOnline = currentIsOnline
            isOnline = online
            if (!online) {
                // Saves where to come back to; setting canGoBack false turns off BackHandler while
                // offline.
                pendingNavigationUrl = currentUrl.takeUnless { it.isBlank() } ?: entryUrl
                currentWebView?.stopLoading()
                state = state.copy(isLoading = false, canGoBack = false, isRefreshing = false)
            } else if (!wasOnline && (currentHasError || currentPendingUrl != null)) {
                pendingNavigationUrl = null
                state = state.copy(hasError = false, isLoading = true, progress = 0, isRefreshing = false)
                currentWebView?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
                // currentPendingUrl still holds the value from the last composition, so clearing
                // pendingNavigationUrl just above does not change the URL chosen here.
                currentWebView?.loadUrl(currentPendingUrl ?: currentUrl.ifBlank { entryUrl })
            }
        }
    }

    // Asks once at start for the notification permissions the bridge returns, if any are missing.
    // An empty array means there is nothing to ask.
    LaunchedEffect(Unit) {
        val permissions = permissionBridge.notificationPermission()
        if (permissions.isNotEmpty() && !permissionBridge.hasPermissions(permissions)) {
            permissionLauncher.launch(permissions)
        }
    }

    // Stops and destroys the WebView when the screen leaves composition, then drops the reference.
    DisposableEffect(Unit) {
        onDispose {
            webView?.apply {
                stopLoading()
                destroy()
            }
            webView = null
        }
    }

    val showOffline = !isOnline
    // The offline screen takes priority. The error screen needs the online flag and a finished
    // load, so it hides while a retry is loading.
    val showError = isOnline && state.hasError && !state.isLoading
    val showNativeOverlay = showOffline || showError
    // Back goes into WebView history only when the page can go back and no overlay is shown;
    // otherwise the handler is off and the system handles back.
    val handleBack = state.canGoBack && isOnline && !showError

    BackHandler(enabled = handleBack) {
        webView?.goBack()
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            Box(modifier = Modifier.fillMaxSize()) {
                key(reloadKey) {
                    // Gets a snapshot `online`, used by the update step for cache mode, and a
                    // lambda `isOnline`, which the view client reads when each event happens.
                    ZalvoRixWebView(
                        url = entryUrl,
                        online = isOnline,
                        isOnline = { isOnline },
                        refreshing = state.isRefreshing,
                        onRefresh = {
                            if (!isOnline) {
                                // Pulling while offline shows the offline screen instead of
                                // reloading and keeps the saved URL.
                                markOffline()
                            } else {
                                state = state.copy(hasError = false, isRefreshing = true)
                                webView?.reload()
                            }
                        },
                        billingBridge = billingBridge,
                        onLaunchFileChooser = { intent ->
                            launchGalleryChooser(
                                permissionBridge = permissionBridge,
                                launcher = fileChooserLauncher,
                                permissionLauncher = permissionLauncher,
                                pendingIntentState = { pendingFileChooserIntent = it },
                                intent = intent
                            )
                        },
                        onWebViewAttached = { attached, client ->
                            webView = attached
                            onWebViewAttached(attached)
                            chromeClient = client
                        },
                        onPageStarted = { pageUrl ->
                            if (!isOnline) {
                                // A page that starts while offline is stopped, and its URL is kept
                                // for resuming.
                                markOffline(pageUrl)
                            } else {
                                // A null pageUrl keeps the previous currentUrl.
                                state = state.copy(
                                    isLoading = true,
                                    hasError = false,
                                    progress = 0,
                                    currentUrl = pageUrl ?: state.currentUrl
                                )
                            }
                        },
                        onPageFinished = { pageUrl, canGoBack ->
                            if (!isOnline) {
                                markOffline(pageUrl)
                            } else {
                                // hasLoadedOnce turns true at the first finished page; from then
                                // on BrandSplash is hidden and TopLoadProgress may show.
                                state = state.copy(
                                    isLoading = false,
                                    isRefreshing = false,
                                    hasLoadedOnce = true,
                                    canGoBack = canGoBack,
                                    progress = 100,
                                    currentUrl = pageUrl ?: state.currentUrl
                                )
                            }
                        },
                        onProgress = { p -> state = state.copy(progress = p) },
                        onReceivedError = { message, mainFrame ->
                            if (!isOnline) {
                                markOffline()
                            } else if (mainFrame) {
                                // Only main-frame errors open the error screen; errors from
                                // sub-resources are ignored here.
                                state = state.copy(isRefreshing = false, isLoading = false, errorMessage = message, hasError = true)
                            }
                        },
                        onUrlChanged = { newUrl ->
                            markOffline(newUrl)
                        },
                        onPermissionRequest = { request ->
                            handleWebPermissionRequest(permissionBridge, request)
                        },
                        onGeolocationPrompt = { origin, callback ->
                            handleGeolocationPrompt(origin, callback)
                        },
                        onDownload = { downloadUrl, agent, disposition, mime ->
                            if (!isOnline) {
                                // Downloads requested while offline are dropped, and the offline
                                // screen is shown instead.
                                markOffline()
                            } else {
                                enqueueDownload(context, downloadUrl, agent, disposition, mime)
                            }
                        }
                    )
                }

                // Hidden until the first load has finished, so the splash alone covers the first
                // load.
                TopLoadProgress(
                    isLoading = state.isLoading && state.hasLoadedOnce && !showNativeOverlay,
                    progress = state.progress,
                    modifier = Modifier.align(Alignment.TopCenter)
                )

                BrandSplash(
                    visible = !state.hasLoadedOnce && !showNativeOverlay
                )
            }

            when {
                // Offline is checked first; the error screen appears only when online.
                showOffline -> {
                    OfflineScreen(
                        onRetry = {
                            resumeBrowsing(entryUrl)
                        }
                    )
                }
                showError -> {
                    ErrorScreen(
                        message = state.errorMessage,
                        onRetry = {
                            resumeBrowsing(entryUrl)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Opens the chooser at once when no gallery permission is missing. Otherwise it stores the intent
 * and asks only for the missing permissions; the permission launcher's callback then opens or
 * cancels the chooser.
 */
private fun launchGalleryChooser(
    permissionBridge: PermissionBridge,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    pendingIntentState: (Intent?) -> Unit,
    intent: Intent
) {
    val missing = permissionBridge.missingPermissions(permissionBridge.galleryPermissions())
    if (missing.isEmpty()) {
        launcher.launch(intent)
    } else {
        pendingIntentState(intent)
        permissionLauncher.launch(missing)
    }
}

/**
 * Grants the subset of requested resources that the bridge does not refuse, and denies the whole
 * request if none remain. Example: camera and microphone are requested, the microphone is refused,
 * so only the camera is granted.
 */
private fun handleWebPermissionRequest(permissionBridge: PermissionBridge, request: PermissionRequest) {
    val allowed = request.resources.filterNot { permissionBridge.isDeniedWebResource(it) }
    if (allowed.isEmpty()) {
        request.deny()
    } else {
        request.grant(allowed.toTypedArray())
    }
}

/**
 * Refuses location for every origin with retain false, so the answer is not stored and the page
 * gets the same refusal on its next request; this matches setGeolocationEnabled(false) in the
 * factory.
 */
private fun handleGeolocationPrompt(origin: String, callback: GeolocationPermissions.Callback) {
    callback.invoke(origin, false, false)
}

/**
 * Builds the SwipeRefreshLayout and WebView once in the factory. The clients created there call
 * the latest callbacks through the rememberUpdatedState wrappers.
 */
@Composable
private fun ZalvoRixWebView(
    url: String,
    online: Boolean,
    isOnline: () -> Boolean,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    billingBridge: BillingBridge,
    onLaunchFileChooser: (Intent) -> Unit,
    onWebViewAttached: (WebView, ZalvoRixWebChromeClient) -> Unit,
    onPageStarted: (String?) -> Unit,
    onPageFinished: (String?, Boolean) -> Unit,
    onProgress: (Int) -> Unit,
    onReceivedError: (String?, Boolean) -> Unit,
    onUrlChanged: (String) -> Unit,
    onPermissionRequest: (PermissionRequest) -> Unit,
    onGeolocationPrompt: (String, GeolocationPermissions.Callback) -> Unit,
    onDownload: (String, String, String, String) -> Unit
) {
    // The factory runs only once per key, so its lambdas read these wrappers to reach the newest
    // callbacks passed in by the screen.
    val currentIsOnline by rememberUpdatedState(isOnline)
    val currentRefresh by rememberUpdatedState(onRefresh)
    val currentOnLaunchFileChooser by rememberUpdatedState(onLaunchFileChooser)
    val currentOnPageStarted by rememberUpdatedState(onPageStarted)
    val currentOnPageFinished by rememberUpdatedState(onPageFinished)
    val currentOnProgress by rememberUpdatedState(onProgress)
    val currentOnReceivedError by rememberUpdatedState(onReceivedError)
    val currentOnUrlChanged by rememberUpdatedState(onUrlChanged)
    val currentOnPermissionRequest by rememberUpdatedState(onPermissionRequest)
    val currentOnGeolocationPrompt by rememberUpdatedState(onGeolocationPrompt)
    val currentOnDownload by rememberUpdatedState(onDownload)

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            val chromeClient = ZalvoRixWebChromeClient(
                onProgress = { currentOnProgress(it) },
                onPermissionRequest = { currentOnPermissionRequest(it) },
                onGeolocationPrompt = { origin, callback ->
                    currentOnGeolocationPrompt(origin, callback)
                },
                onLaunchFileChooser = { currentOnLaunchFileChooser(it) }
            )
            val scrollGate = WebViewScrollGate()
            lateinit var boundWebView: WebView

            val swipeRefresh = SwipeRefreshLayout(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                isEnabled = true
                // The page decides through the scroll gate whether a pull may start a refresh.
                setOnChildScrollUpCallback { _, _ ->
                    scrollGate.shouldBlockPullRefresh(boundWebView)
                }
                // The trigger distance is 140 dp in pixels; at density 3.0 that is 420 px.
                setDistanceToTriggerSync((140 * resources.displayMetrics.density).toInt())
                setColorSchemeColors(TealPrimary.toArgb())
                setProgressBackgroundColorSchemeColor(Color.WHITE)
                // Calls the current onRefresh, which either reloads or marks the screen offline.
                setOnRefreshListener { currentRefresh() }
            }
            scrollGate.onBlockChanged = { blocked -> if (!refreshing) swipeRefresh.isEnabled = !blocked }

            boundWebView = WebView(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                    allowFileAccess = true
                    allowContentAccess = true
                    // Compatibility mode lets some insecure sub-resources load on HTTPS pages.
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    mediaPlaybackRequiresUserGesture = false
                    javaScriptCanOpenWindowsAutomatically = true
                    setGeolocationEnabled(false)
                    cacheMode = WebSettings.LOAD_DEFAULT
                    setRenderPriority(WebSettings.RenderPriority.HIGH)
                    // Adds the app version and the market build field to the default user agent,
                    // so every request carries them.
                    userAgentString = "$userAgentString StorefrontApp/${BuildConfig.VERSION_NAME} Market/${BuildConfig.MARKET}"
                }
                // Exposes the scroll gate object to page JavaScript under
                // WebViewScrollGate.JS_NAME, so the page can block pull-to-refresh.
                addJavascriptInterface(scrollGate, WebViewScrollGate.JS_NAME)
                // Connects the billing bridge to this WebView before any page loads.
                billingBridge.attach(this)
                CookieManager.getInstance().setAcceptCookie(true)
                // Third-party cookies are accepted for this WebView.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                MarketWebSignals.installCookies()
                // The document start script runs only where the WebView supports it, and only for
                // SITE_URL and its www host. Elsewhere, the scroll gate script is injected only
                // when the page finishes loading.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    WebViewCompat.addDocumentStartJavaScript(
                        this,
                        MarketWebSignals.earlyBootstrapScript() + "\n" + WebViewScrollGate.installScript,
                        setOf(Constants.SITE_URL, "https://www.${Constants.SITE_HOST}")
                    )
                }
                isVerticalScrollBarEnabled = true
                isHorizontalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                // The client reads the online flag through the latest lambda each time a page
                // event happens.
                webViewClient = ZalvoRixWebViewClient(
                    isOnline = { currentIsOnline() },
                    onPageStarted = { pageUrl ->
                        scrollGate.reset()
                        currentOnPageStarted(pageUrl)
                    },
                    onPageFinished = { pageUrl, canGoBack ->
                        evaluateJavascript(WebViewScrollGate.installScript, null)
                        if (BillingBridge.isTrustedSiteUrl(pageUrl)) {
                            // The API is injected only if isTrustedSiteUrl accepts the finished
                            // URL. It is then injected again at 500, 1500 and 3000 ms.
                            billingBridge.injectApi(this)
                            // Inject again later for pages that replace the bridge after load.
                            listOf(500L, 1500L, 3000L).forEach { delay ->
                                postDelayed({
                                    // Checks the WebView's URL at the moment the delay ends, so a
                                    // navigation in between to another URL skips the injection.
                                    if (BillingBridge.isTrustedSiteUrl(this.url)) {
                                        billingBridge.injectApi(this)
                                        evaluateJavascript(WebViewScrollGate.installScript, null)
                                    }
                                }, delay)
                            }
                        }
                        currentOnPageFinished(pageUrl, canGoBack)
                    },
                    onReceivedError = { message, mainFrame ->
                        currentOnReceivedError(message, mainFrame)
                    },
                    onUrlChanged = { newUrl -> currentOnUrlChanged(newUrl) },
                    onBlockedExternalUrl = { blockedUrl -> billingBridge.onWebPaymentBlocked(this, blockedUrl) }
                )
                // The same chrome client is handed to the screen, so activity results can reach
                // its file callback.
                webChromeClient = chromeClient
                setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, _ ->
                    currentOnDownload(downloadUrl!!, userAgent!!, contentDisposition!!, mimeType!!)
                }
                // The screen learns of the view before loading; when offline, nothing loads until
                // resumeBrowsing or reconnection loads a URL.
                onWebViewAttached(this, chromeClient)
                if (currentIsOnline()) loadUrl(url)
            }

            swipeRefresh.addView(boundWebView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            swipeRefresh.tag = boundWebView to scrollGate
            swipeRefresh
        },
        update = { swipeRefresh ->
            val pair = swipeRefresh.tag as? Pair<*, *>
            val wv = pair?.first as WebView?
            val gate = pair?.second as WebViewScrollGate?
            swipeRefresh.isRefreshing = refreshing
            if (!refreshing && gate != null) swipeRefresh.isEnabled = !gate.isBlocked
            // Serve only cached content while offline.
            wv?.settings?.cacheMode = if (online) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ONLY
        }
    )
}

/**
 * Sends a WebView download to DownloadManager, with the same user agent and cookies the page used.
 */
private fun enqueueDownload(
    context: Context,
    url: String,
    userAgent: String,
    contentDisposition: String,
    mimeType: String
) {
    try {
        // Builds the file name from the URL, the Content-Disposition header and the MIME type.
        val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setMimeType(mimeType)
            addRequestHeader("User-Agent", userAgent)
            // Sends the WebView's cookies for this URL, so the download uses the page's session;
            // null or blank cookies are skipped.
            CookieManager.getInstance().getCookie(url)?.takeUnless { it.isBlank() }?.let { addRequestHeader("Cookie", it) }
            setDescription(context.getString(R.string.app_name))
            setTitle(filename)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Saves under the public Downloads directory with the guessed file name.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
        Toast.makeText(context, context.getString(R.string.download_started), Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // If any step above throws, the URL is opened in another app with ACTION_VIEW; if that
        // fails too, a short toast with the error title is shown.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(context, R.string.error_title, Toast.LENGTH_SHORT).show()
        }
    }
}
