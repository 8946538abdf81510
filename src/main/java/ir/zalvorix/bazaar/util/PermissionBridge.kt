/*
 * Picks the runtime permissions the screen asks for by Android version and checks which are
 * already granted. It also decides which of a web page's resource requests to refuse, based on the
 * app's own permissions.
 */
package ir.zalvorix.bazaar.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.PermissionRequest
import androidx.core.content.ContextCompat

/**
 * Runtime permissions the screen asks for, and which of a page's resource requests it refuses.
 */
class PermissionBridge(private val activity: Activity) {

  fun notificationPermission(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    } else {
      // Before Android 13 notifications need no runtime permission, so there is nothing to ask.
      emptyArray()
    }

  fun galleryPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    } else {
      // Before Android 13 image access falls under the general storage read permission.
      arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

  fun hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

  fun hasPermissions(permissions: Array<String>): Boolean = permissions.all { hasPermission(it) }

  /**
   * Returns only the ungranted entries, in input order. An empty input gives an empty array, and
   * hasPermissions is true for it.
   */
  fun missingPermissions(permissions: Array<String>): Array<String> =
    permissions.filterNot { hasPermission(it) }.toTypedArray()

  /** Camera and microphone go to the page only while the app holds them; anything else never. */
  fun isDeniedWebResource(resource: String): Boolean = when (resource) {
    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> !hasPermission(Manifest.permission.CAMERA)
    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> !hasPermission(Manifest.permission.RECORD_AUDIO)
    else -> true
  }
}
