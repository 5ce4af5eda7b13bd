// A plain stand-in for the camera device and CameraX (androidx.camera is not served by the
// registry), not the real library: only the classes and members Zero calls, in CameraX's names.
package androidx.camera.core

import android.graphics.Bitmap
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

/**
 * The camera device: what it sees is the picture in the file named by the system property
 * [SETTING] (PNG, JPEG, GIF or BMP). Without a readable picture there is no camera.
 */
internal object CameraDevice {
    const val SETTING = "zero.camera.image"

    private var last: Pair<String, Long>? = null
    private var frame: Frame? = null

    /** What the camera sees now; read again only when the setting or the file changes. */
    @Synchronized fun frame(): Frame? {
        val file = System.getProperty(SETTING)?.let(::File) ?: return null
        val key = file.absolutePath to file.lastModified()
        if (key != last) {
            last = key
            frame = runCatching { ImageIO.read(file) }.getOrNull()?.let(::Frame)
        }
        return frame
    }
}

/** One frame: the picture's pixels. */
internal class Frame(image: BufferedImage) {
    val width = image.width
    val height = image.height
    private val argb = image.getRGB(0, 0, width, height, null, 0, width)

    /** The Y plane: one luminance byte a pixel, rows [width] long. */
    val luminance: ByteArray by lazy {
        ByteArray(argb.size) { i ->
            val c = argb[i]
            ((77 * (c shr 16 and 255) + 150 * (c shr 8 and 255) + 29 * (c and 255)) shr 8).toByte()
        }
    }

    fun bitmap(): Bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)

    fun writeJpeg(file: File) {
        val rgb = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        rgb.setRGB(0, 0, width, height, argb, 0, width)
        if (!ImageIO.write(rgb, "jpg", file)) throw IOException("No JPEG writer")
    }
}
