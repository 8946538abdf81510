/*
 * Relays WebView chrome events to the screen through callbacks and holds the one pending
 * file-chooser answer. onShowFileChooser stores the page's callback and asks the screen to launch
 * the picker intent. The screen later calls handleFileChooserResult or cancelFileChooser; each
 * answers the stored callback once and clears it, so every request gets exactly one reply.
 */
package ir.zalvorix.bazaar.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Passes progress and the page's permission prompts on, and runs the page's file chooser through
 * [onLaunchFileChooser], answering it with [handleFileChooserResult] or [cancelFileChooser].
 */
class ZalvoRixWebChromeClient(
    private val onProgress: (Int) -> Unit,
    private val onPermissionRequest: (PermissionRequest) -> Unit,
    private val onGeolocationPrompt: (String, GeolocationPermissions.Callback) -> Unit,
    private val onLaunchFileChooser: (Intent) -> Unit,
) : WebChromeClient() {

    /**
     * The page's pending chooser callback; null when no chooser is open.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        onProgress.invoke(newProgress)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        onPermissionRequest.invoke(request)
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        onGeolocationPrompt.invoke(origin, callback)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        // A page may ask again before the last chooser answered; that one gets nothing.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        onLaunchFileChooser.invoke(fileChooserParams.createIntent())
        // Returning true tells the WebView the chooser is handled here, so it waits for the
        // callback.
        return true
    }

    fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        val callback = filePathCallback ?: return
        // Cleared before answering, so a later result or cancel finds nothing and can't answer
        // twice.
        filePathCallback = null
        val uris = if (resultCode != Activity.RESULT_OK || data == null) {
            null
        } else {
            // A multi-select result carries clip data with one Uri per item, and a single pick
            // comes as data. If neither is present the answer is null, which the page reads as no
            // file.
            data.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                ?: data.data?.let { arrayOf(it) }
        }
        callback.onReceiveValue(uris)
    }

    fun cancelFileChooser() {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
    }
}
