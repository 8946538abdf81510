/*
 * Runs the app once, like a manual launch, and prints what comes up. It prints the loaded URL,
 * which page is showing with its texts, and the path of a PNG of the window drawn with native
 * graphics. It then finishes the loaded page and prints the screen again.
 */
package ir.zalvorix.bazaar

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric, as a person would open it, and prints what they see.
 * Run with `mvn test -Dtest=StartApp` (add `-Doffline` to start without a network).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private fun AppScreen.describe(): String {
        val texts = texts()
        // The first matching title wins: offline, then error, then the splash's app name. A screen
        // with none of them is taken to be the page.
        val name = when {
            text(R.string.offline_title) in texts -> "offline"
            text(R.string.error_title) in texts -> "error"
            text(R.string.app_name) in texts -> "splash"
            else -> "page"
        }
        return "screen: $name $texts"
    }

    @Test
    fun start() {
        // Setting the offline system property to any value starts the app offline.
        val screen = AppScreen(online = System.getProperty("offline") == null)
        println("WebView loaded: ${screen.shadowWebView.lastLoadedUrl}")
        println(screen.describe())

        val root = screen.activity.window.decorView
        // The decor view is drawn into a bitmap of its own size; the NATIVE graphics mode on the
        // class is what makes this draw real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")

        // Offline nothing is loaded, so there is no page to finish.
        screen.shadowWebView.lastLoadedUrl?.let {
            screen.finishPage(it)
            println("after the first page finished, " + screen.describe())
        }
    }
}
