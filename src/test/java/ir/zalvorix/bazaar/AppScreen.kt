/*
 * Drives the real launcher activity under Robolectric for the UI tests. Construction sets the fake
 * network's capabilities, builds and sets up the activity, then runs the main looper briefly.
 * After that, tests read the screen through the Compose semantics tree and reach the WebView and
 * its recording shadow by walking the view tree. They push network changes, page finishes and
 * clicks, each followed by settle, so posted work and recomposition are done before the next
 * assertion.
 */
package ir.zalvorix.bazaar

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** The launcher activity as the host starts it, on a network that is [online] or not. */
class AppScreen(online: Boolean = true) {
    private val connectivity = RuntimeEnvironment.getApplication()
        .getSystemService(ConnectivityManager::class.java)!!
    /**
     * The shadow lets the test set capabilities and reach the registered callbacks, which the real
     * ConnectivityManager API doesn't expose.
     */
    private val shadowConnectivity: ShadowConnectivityManager = Shadow.extract(connectivity)

    /**
     * Runs before the controller property below, because Kotlin runs initializers in textual
     * order, so the activity reads the chosen online state during setup. Without the internet
     * capability the network counts as offline.
     */
    init {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowConnectivity.setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * setup() takes the activity through create, start, resume and visible before any test code
     * touches it.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    init {
        // Lets the first composition, and the work it posts, run before a test looks at the
        // screen.
        settle()
    }

    /** Runs the main looper's tasks that fall due within [millis], frames included. */
    fun settle(millis: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Tells the registered network callbacks that the default network came or went. */
    fun setNetwork(online: Boolean) {
        // Only the callbacks are told; the capabilities set at construction stay as they were.
        val network = connectivity.activeNetwork!!
        shadowConnectivity.networkCallbacks.forEach { if (online) it.onAvailable(network) else it.onLost(network) }
        settle()
    }

    /**
     * Finds the first WebView in the decor view's tree; the !! fails the test if the screen shows
     * none.
     */
    val webView: WebView get() = find(activity.window.decorView, WebView::class.java)!!
    val shadowWebView: RecordingWebView get() = Shadow.extract(webView)

    fun finishPage(url: String) {
        // Calls the installed client directly, as the WebView would when a page completes, because
        // the shadow loads no pages itself.
        shadowWebView.webViewClient.onPageFinished(webView, url)
        settle()
    }

    /**
     * Compose's root view implements ViewRootForTest, and its semantics owner provides the root
     * node that the helpers below walk.
     */
    private val semanticsRoot: SemanticsNode
        get() = (find(activity.window.decorView, ViewRootForTest::class.java) as ViewRootForTest)
            .semanticsOwner.rootSemanticsNode

    /** Every text and content description on screen, in layout order. */
    fun texts(): List<String> = nodes(semanticsRoot).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    fun text(id: Int): String = activity.getString(id)

    /** Clicks the clickable node whose text is [label]. */
    fun click(label: String) {
        // first throws if no clickable node carries the label, which fails the test.
        val node = nodes(semanticsRoot).first { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /**
     * Depth-first with the parent before its children, which gives the order that texts reports.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    /**
     * Returns the view itself when it matches, otherwise the first match in a depth-first search
     * of its children, or null.
     */
    fun <T> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        }
        return null
    }
}

/** Robolectric's WebView that also keeps every script evaluated in it, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Tests may clear this list so they count only the scripts evaluated afterwards.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps lastEvaluatedJavascript up to date, which other tests read.
        super.evaluateJavascript(script, callback)
    }
}
