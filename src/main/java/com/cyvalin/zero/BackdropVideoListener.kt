package com.cyvalin.zero

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import kotlin.jvm.internal.Ref

// Muted, looping backdrop video played onto the TextureView's surface; the
// player lives as long as the surface does.
class BackdropVideoListener(private val playerRef: Ref.ObjectRef<MediaPlayer?>, private val renderer: SceneRenderer, private val src: String, private val tex: TextureView) : TextureView.SurfaceTextureListener {
  // The Surface over the texture, released with the player.
  private var surface: Surface? = null

  override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
    val player = android.media.MediaPlayer()
    // Stored before setup so that both the catch block and onSurfaceTextureDestroyed can release
    // it.
    playerRef.element = player
    try {
      player.setDataSource(renderer.urlFor(src))
      player.setSurface(Surface(st).also { surface = it })
      player.setLooping(true)
      player.setVolume(0f, 0f)
      // Cover follows the decoded video size: on size change and once prepared.
      player.setOnVideoSizeChangedListener { _, vw, vh -> backdropVideoCover(tex, vw, vh) }
      // Playback and the fade-in start only once prepareAsync has finished.
      player.setOnPreparedListener { mp ->
        backdropVideoCover(tex, mp.videoWidth, mp.videoHeight)
        mp.start()
        tex.animate().alpha(1f).setDuration(600).start()
      }
      // On playback errors hide the surface and mark the error as handled.
      player.setOnErrorListener { _, _, _ -> tex.visibility = android.view.View.GONE; true }
      player.prepareAsync()
    } catch (_: Throwable) {
      // Source could not be set up: hide the surface and drop the player.
      tex.visibility = android.view.View.GONE
      player.release()
      playerRef.element = null
      surface?.release()
      surface = null
    }
  }

  override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
    playerRef.element?.let {
      // Reading the video size may throw if the player is not ready. A failed resize is ignored.
      try { backdropVideoCover(tex, it.videoWidth, it.videoHeight) } catch (_: Throwable) { }
    }
  }

  override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
    playerRef.element?.release()
    playerRef.element = null
    surface?.release()
    surface = null
    // Returning true lets the TextureView release the SurfaceTexture itself.
    return true
  }

  override fun onSurfaceTextureUpdated(st: SurfaceTexture) { }
}
