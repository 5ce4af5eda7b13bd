/*
 * Captures one still image of the screen through MediaProjection inside a foreground service. A
 * caller sets pending, then starts the service with the projection consent result in the "code"
 * and "data" extras. A virtual display mirrors the screen into an ImageReader, and the first frame
 * is written as a PNG in filesDir. finish then delivers the path, or null on any failure, and
 * stops the service. Because pending is cleared before it is invoked, only the first finish per
 * capture reaches the callback.
 */
package com.cyvalin.zero

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.File
import java.io.FileOutputStream

/**
 * Foreground service that performs one MediaProjection capture and hands the path of the
 * saved PNG (or null on failure) to the pending callback.
 */
class ScreenCaptureService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Runs before any exit path, because a media-projection foreground service must be running
    // before getMediaProjection is called.
    startForegroundCompat()
    val code = intent?.getIntExtra("code", 0) ?: 0
    @Suppress("DEPRECATION")
    val data = intent?.getParcelableExtra<Intent>("data")
    if (data == null) {
      finish(null)
      return START_NOT_STICKY
    }
    try {
      val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      val projection = manager.getMediaProjection(code, data)
      if (projection == null) {
        finish(null)
        return START_NOT_STICKY
      }
      val metrics = resources.displayMetrics
      val width = metrics.widthPixels
      val height = metrics.heightPixels
      val density = metrics.densityDpi
      // RGBA_8888 matches the byte layout that copyPixelsFromBuffer expects for an ARGB_8888
      // bitmap.
      val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
      // Shared by the stop callback and the image listener. null means either not yet created or
      // already released after the frame.
      var virtualDisplay: VirtualDisplay? = null
      // From Android 14 a projection captures only with a callback registered; one stopped
      // before its frame arrives (the user ended it) ends the capture without a file.
      projection.registerCallback(object : MediaProjection.Callback() {
        override fun onStop() {
          // The display is gone once the frame was handled: that capture has already finished.
          val display = virtualDisplay ?: return
          runCatching { display.release() }
          finish(null)
        }
      }, Handler(Looper.getMainLooper()))
      reader.setOnImageAvailableListener({ r ->
        val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
        var path: String? = null
        try {
          val plane = image.planes[0]
          val pixelStride = plane.pixelStride
          // For example, width 1080, pixelStride 4 and rowStride 4352 give 32 bytes of padding.
          // The bitmap is then 1088 pixels wide and gets cropped back to 1080.
          val rowPadding = plane.rowStride - pixelStride * width
          val bitmap = Bitmap.createBitmap(
            width + rowPadding / pixelStride,
            height,
            Bitmap.Config.ARGB_8888,
          )
          bitmap.copyPixelsFromBuffer(plane.buffer)
          val cropped = Bitmap.createBitmap(bitmap, 0, 0, width, height)
          val out = File(filesDir, "screenshot-${System.currentTimeMillis()}.png")
          FileOutputStream(out).use { stream ->
            cropped.compress(Bitmap.CompressFormat.PNG, 90, stream)
          }
          path = out.absolutePath
        } catch (ignored: Throwable) {
          path = null
        } finally {
          image.close()
          runCatching { r.close() }
          runCatching { virtualDisplay?.release() }
          // Cleared before projection.stop(), so the resulting onStop returns early instead of
          // finishing a second time.
          virtualDisplay = null
          runCatching { projection.stop() }
          finish(path)
        }
      }, Handler(Looper.getMainLooper()))
      // The display is created only after both listeners are registered. A failure here is
      // rethrown to the outer catch, which finishes with null.
      virtualDisplay = try {
        projection.createVirtualDisplay(
          "zero-shot",
          width,
          height,
          density,
          DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
          reader.surface,
          null,
          null,
        )
      } catch (t: Throwable) {
        // No display means no frame: the reader and the projection are released before finishing.
        runCatching { reader.close() }
        runCatching { projection.stop() }
        throw t
      }
    } catch (ignored: Throwable) {
      finish(null)
    }
    return START_NOT_STICKY
  }

  /**
   * Repeated calls are harmless: later ones find pending null and only stop the service again.
   */
  private fun finish(path: String?) {
    val callback = pending
    pending = null
    callback?.invoke(path)
    runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
    stopSelf()
  }

  private fun startForegroundCompat() {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel("zero-capture", "Screen capture", NotificationManager.IMPORTANCE_LOW),
    )
    // Uses the app icon, or the platform camera icon when the app has none.
    val icon = if (applicationInfo.icon != 0) applicationInfo.icon else
      android.R.drawable.ic_menu_camera
    val notification = Notification.Builder(this, "zero-capture")
      .setContentTitle("Zero is capturing the screen")
      .setSmallIcon(icon)
      .build()
    // From Android 14 the media-projection type must be passed explicitly. The notification id 7
    // is shared by both branches.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    } else {
      startForeground(7, notification)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /**
     * Volatile, so a callback set on one thread is seen by the main thread, where finish runs.
     */
    @Volatile var pending: ((String?) -> Unit)? = null
  }
}
