package com.cyvalin.zero

import android.util.LruCache

// Sized in bytes (bitmap allocation plus key), capped at 16 MB; no eviction callback.
class ArtworkCacheLru : LruCache<String, SceneRenderer.ArtworkEntry>(16 * 1024 * 1024) {
  /**
   * Keys are counted at two bytes per UTF-16 char: a 1 MB bitmap with a 10-char key weighs
   * 1,048,596 bytes.
   */
  override fun sizeOf(key: String, value: SceneRenderer.ArtworkEntry): Int = value.bitmap.getAllocationByteCount() + key.length * 2
}
