/*
 * Drives the whole web screen through AppScreen and the WebView's installed clients. It covers the
 * offline and error pages with retry, pull to refresh and its scroll gate, and back navigation. It
 * also covers the file chooser and its gallery permission, downloads, the page's camera and
 * location requests, and payment gateway blocking. Hand-built request, error, chooser and
 * permission objects are fed to the clients directly, and each step is followed by settle so
 * posted work and recomposition are done before asserting.
 */
package ir.zalvorix.bazaar.webview

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.animation.Animation
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.zalvorix.bazaar.AppScreen
import ir.zalvorix.bazaar.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {

    /**
     * Builds a GET request with a gesture and no redirect; only the URL and the main-frame flag
     * vary between tests.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The screen uses the description, which it shows as the error page's text.
     */
    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription(): CharSequence = description
    }

    @Test
    fun offlineScreenResumesTheRememberedPage() {
        val screen = AppScreen()
        // The finished page is what the screen remembers, so there is a URL to return to.
        screen.finishPage("https://shop.example/ads")
        screen.setNetwork(online = false)
        assertTrue(screen.texts().contains(screen.text(R.string.offline_title)))

        screen.click(screen.text(R.string.retry))
        // Retry loads the remembered page with the app and market parameters appended and leaves
        // the offline page.
        assertEquals("https://shop.example/ads?zalvorix_app=1&zalvorix_market=melderel", screen.shadowWebView.lastLoadedUrl)
        assertFalse(screen.texts().contains(screen.text(R.string.offline_title)))

        // A navigation while offline is kept out of the WebView and loaded once the network is back.
        screen.setNetwork(online = false)
        // While offline the client refuses the navigation and hands its URL to the screen.
        assertTrue(screen.shadowWebView.webViewClient.shouldOverrideUrlLoading(screen.webView, request("https://shop.example/cart")))
        screen.settle()
        screen.setNetwork(online = true)
        // When the network returns, the refused URL is loaded exactly as it was, with no
        // parameters appended.
        assertEquals("https://shop.example/cart", screen.shadowWebView.lastLoadedUrl)
    }

    @Test
    fun mainFrameErrorShowsTheErrorScreenAndRetryReloads() {
        val screen = AppScreen()
        val client = screen.shadowWebView.webViewClient
        screen.finishPage("https://shop.example/ads")
        // A failed image leaves the page as it is.
        client.onReceivedError(screen.webView, request("https://cdn.example/x.png", mainFrame = false), error("net::ERR_FAILED"))
        screen.settle()
        assertFalse(screen.texts().contains(screen.text(R.string.error_title)))

        // The WebView finishes the failed page after reporting its error.
        client.onReceivedError(screen.webView, request("https://shop.example/ads"), error("net::ERR_NAME_NOT_RESOLVED"))
        // After the failed page finishes, the error page shows with the error's description as its
        // text.
        screen.finishPage("https://shop.example/ads")
        assertTrue(screen.texts().containsAll(listOf(screen.text(R.string.error_title), "net::ERR_NAME_NOT_RESOLVED")))
        // The device is still online, so the error page is shown rather than the offline one.
        assertFalse(screen.texts().contains(screen.text(R.string.offline_title)))

        screen.click(screen.text(R.string.retry))
        // Retry reloads the failed page with the parameters appended and clears the error page.
        assertEquals("https://shop.example/ads?zalvorix_app=1&zalvorix_market=melderel", screen.shadowWebView.lastLoadedUrl)
        assertFalse(screen.texts().contains(screen.text(R.string.error_title)))
    }

    /**
     * Drags a finger down the middle of the SwipeRefreshLayout in 100-pixel steps to 4000, far
     * past the trigger distance, then lifts it.
     */
    private fun pull(screen: AppScreen) {
        val layout = screen.find(screen.activity.window.decorView, SwipeRefreshLayout::class.java)!!
        val time = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        fun send(action: Int, y: Float) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            layout.dispatchTouchEvent(event)
            // obtain takes events from a shared pool, so each one is returned after dispatch.
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 10f)
        for (y in 100..4000 step 100) send(MotionEvent.ACTION_MOVE, y.toFloat())
        send(MotionEvent.ACTION_UP, 4000f)
        // Robolectric draws no frames, so the spinner's settle animation is ended by hand; its end
        // is what starts the refresh.
        if (layout.isRefreshing) {
            val circle = layout.getChildAt(1)
            // Reads the private mListener field of child 1 by reflection, so its animation end can
            // be called directly.
            val listener = circle.javaClass.getDeclaredField("mListener").apply { isAccessible = true }.get(circle)
            (listener as Animation.AnimationListener).onAnimationEnd(null)
        }
        screen.settle()
    }

    @Test
    fun pullToRefreshReloadsUnlessTheScrollGateBlocksIt() {
        val screen = AppScreen()
        screen.finishPage("https://shop.example/")
        pull(screen)
        // One full pull on a finished page triggers exactly one reload.
        assertEquals(1, screen.shadowWebView.reloadInvocations)

        screen.finishPage("https://shop.example/")
        (screen.shadowWebView.getJavascriptInterface("ZalvoRixScroll") as WebViewScrollGate).onScrollState(true)
        screen.settle()
        pull(screen)
        // Still one: the blocked pull did not reload.
        assertEquals(1, screen.shadowWebView.reloadInvocations)
    }

    @Test
    fun backGoesBackInThePageHistory() {
        val screen = AppScreen()
        // The shadow reports history to go back to, and finishPage passes canGoBack on to the
        // screen.
        screen.shadowWebView.setCanGoBack(true)
        screen.finishPage("https://shop.example/ads")
        screen.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, screen.shadowWebView.goBackInvocations)
        // Back is spent on page history, so the activity stays open.
        assertFalse(screen.activity.isFinishing)
    }

    /**
     * Records whether the page's chooser callback was answered and with what; answered tells a
     * null answer apart from no answer.
     */
    private class Chooser : ValueCallback<Array<Uri>> {
        var answered = false
        var value: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) {
            answered = true
            this.value = value
        }
    }

    /**
     * Asks for a single image; createIntent gives the GET_CONTENT intent the screen should launch.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        val screen = AppScreen()
        // With the gallery permission already granted, the screen starts the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val chooser = Chooser()
        screen.shadowWebView.webChromeClient.onShowFileChooser(screen.webView, chooser, params)
        screen.settle()
        val started = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)

        val picked = Uri.parse("content://media/images/7")
        // Feeding the picker's result back to the activity answers the page with the one picked
        // Uri.
        shadowOf(screen.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        screen.settle()
        assertArrayEquals(arrayOf(picked), chooser.value)
    }

    @Test
    fun fileChooserAsksForTheGalleryAndARefusalAnswersNothing() {
        val screen = AppScreen()
        val chooser = Chooser()
        screen.shadowWebView.webChromeClient.onShowFileChooser(screen.webView, chooser, params)
        screen.settle()
        val asked = shadowOf(screen.activity).lastRequestedPermission
        // Without the permission the screen asks for it first. Asking for the media-images
        // permission shows the run is on Android 13 or later.
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), asked.requestedPermissions)

        // Denying it must still answer the page, with null, and no picker may be started.
        screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.settle()
        assertTrue(chooser.answered)
        assertNull(chooser.value)
        // Drains every started-for-result intent the activity recorded, until none is left; none
        // may be the picker.
        val started = generateSequence { shadowOf(screen.activity).nextStartedActivityForResult }
        assertFalse(started.any { it.intent.action == Intent.ACTION_GET_CONTENT })
    }

    @Test
    fun downloadGoesToDownloadManagerWithThePageSession() {
        val screen = AppScreen()
        // The arguments are URL, user agent, content disposition, MIME type and length, as the
        // WebView's download listener receives them.
        screen.shadowWebView.downloadListener.onDownloadStart(
            "https://shop.example/files/menu.pdf", "TestAgent/1", "attachment; filename=menu.pdf", "application/pdf", 10
        )
        screen.settle()
        val manager = screen.activity.getSystemService(DownloadManager::class.java)
        // The queued request's headers carry the page's user agent and the cookies set for the
        // site, so the download runs in the page's session.
        val headers = shadowOf(shadowOf(manager).getRequest(0)).requestHeaders.associate { it.first to it.second }
        assertEquals("TestAgent/1", headers["User-Agent"])
        assertTrue(headers["Cookie"]!!.contains("zalvorix_app=1"))
        assertEquals(screen.text(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // DownloadManager takes only http(s); anything else is handed to another app.
        screen.shadowWebView.downloadListener.onDownloadStart("ftp://files.example/menu.pdf", "TestAgent/1", "", "application/pdf", 10)
        val handedOn = shadowOf(screen.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handedOn.action)
        assertEquals("ftp://files.example/menu.pdf", handedOn.dataString)
    }

    /**
     * Records what the screen grants, or whether it denies.
     */
    private class PageRequest(private val resources: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://shop.example")
        override fun getResources() = resources
        override fun grant(resources: Array<String>) {
            granted = resources
        }
        override fun deny() {
            denied = true
        }
    }

    @Test
    fun pagePermissionsFollowTheAppsOwnAndLocationIsRefused() {
        val screen = AppScreen()
        val chrome = screen.shadowWebView.webChromeClient
        val camera = PermissionRequest.RESOURCE_VIDEO_CAPTURE

        val refused = PageRequest(arrayOf(camera))
        chrome.onPermissionRequest(refused)
        // Without the camera permission in the app, a camera-only request is denied.
        assertTrue(refused.denied)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val granted = PageRequest(arrayOf(camera, PermissionRequest.RESOURCE_MIDI_SYSEX))
        chrome.onPermissionRequest(granted)
        // With the camera granted, only the camera is passed on; the MIDI resource is always
        // refused, so the grant holds the camera alone.
        assertArrayEquals(arrayOf(camera), granted.granted)

        var allowed: Boolean? = null
        // The callback records the allow flag the screen answers with.
        chrome.onGeolocationPermissionsShowPrompt("https://shop.example", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        // Location is answered at once, and refused.
        assertEquals(false, allowed)
    }

    @Test
    fun paymentGatewayIsBlockedAndHandedToTheBillingBridge() {
        val screen = AppScreen()
        val client = screen.shadowWebView.webViewClient
        // The gateway navigation is cancelled and reported to the page through a script call that
        // names its host.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, request("https://gateway.zibal.ir/start/1")))
        val script = screen.shadowWebView.lastEvaluatedJavascript
        assertTrue(script.contains("__zalvorixBlockWebGateway(") && script.contains("gateway.zibal.ir"))
        // The site's own pay path is not a gateway host, so the WebView follows it.
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, request("https://shop.example/pay")))
    }
}
