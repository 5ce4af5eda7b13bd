/*
 * Turns camera frames into rotated, mirrored copies drawn to a video encoder surface and,
 * optionally, to a preview surface, all through one EGL context. The constructor sets up the EGL
 * display, a recordable config, the context, a 1x1 pbuffer, the shader program and an external
 * texture. It then wraps that texture in the SurfaceTexture behind cameraSurface. Each frame the
 * camera queues fires drawFrame on the given handler. drawFrame latches the texture, builds the
 * texture matrix and works out the encode size, rebuilding the encoder surface whenever that size
 * changes. It draws to the encoder while hasUplink is true, then letterboxes into the preview.
 * setPreview swaps the preview target, and release tears everything down once.
 */
package com.cyvalin.zero

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CameraFrameSurface(
    val width: Int,
    val height: Int,
    private val sensorOrientation: Int,
    private val front: Boolean,
    private val handler: Handler,
    private val rotation: () -> Int,
    private val encoder: (Int, Int) -> Surface,
    private val frameSize: (Int, Int) -> Unit,
    private val hasUplink: () -> Boolean,
) {
    /**
     * Read on every frame by drawFrame, so a new limit applies from the next frame; it is given in
     * landscape order and swapped by encodeSize for portrait frames.
     */
    @Volatile var encodeLimit = width to height
    val cameraSurface: Surface
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val version = IntArray(2)
    private val config: EGLConfig
    private val context: EGLContext
    /**
     * A 1x1 pbuffer keeps the context current when no window surface should be bound, such as
     * before updateTexImage or while destroying window surfaces.
     */
    private val idle: EGLSurface
    /**
     * The encoder window surface; drawFrame creates it lazily and destroys it when the encode size
     * changes.
     */
    private var output = EGL14.EGL_NO_SURFACE
    private var preview = EGL14.EGL_NO_SURFACE
    /**
     * Kept apart from preview so setPreview can skip a repeated surface and drawFrame can check
     * that the Surface is still valid.
     */
    private var previewSurface: Surface? = null
    private val image: SurfaceTexture
    private val texture: Int
    private val program: Int
    /**
     * A full-screen quad in clip space, in triangle-strip order: bottom-left, bottom-right,
     * top-left, top-right; 8 floats of 4 bytes fill the 32 bytes.
     */
    private val vertices =
        ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
            position(0)
        }
    /**
     * Texture coordinates in the same vertex order as the quad; the vertex shader transforms them
     * by textureMatrix.
     */
    private val coordinates =
        ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
            position(0)
        }
    private val cameraMatrix = FloatArray(16)
    private val textureMatrix = FloatArray(16)
    private val adjustment = FloatArray(16)
    private val pictureMatrix = FloatArray(16)
    /**
     * Holds the current encode size; it starts at 0x0, so the first frame always counts as a size
     * change and reports through frameSize.
     */
    private var outputWidth = 0
    private var outputHeight = 0
    /**
     * Timestamp in elapsedRealtime milliseconds, used to throttle the error log in drawFrame.
     */
    private var lastErrorAt = 0L
    private var released = false

    init {
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "camera EGL initialization" }
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Window surfaces serve the encoder and preview, and the pbuffer bit serves idle;
        // EGL_RECORDABLE_ANDROID lets the config render into encoder surfaces. Only one matching
        // config is requested.
        check(
            EGL14.eglChooseConfig(
                display,
                intArrayOf(
                    EGL14.EGL_RED_SIZE,
                    8,
                    EGL14.EGL_GREEN_SIZE,
                    8,
                    EGL14.EGL_BLUE_SIZE,
                    8,
                    EGL14.EGL_RENDERABLE_TYPE,
                    EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE,
                    EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID,
                    1,
                    EGL14.EGL_NONE,
                ),
                0,
                configs,
                0,
                configs.size,
                count,
                0,
            ) && count[0] > 0,
        ) {
            "camera EGL config"
        }
        config = requireNotNull(configs[0])
        context =
            EGL14.eglCreateContext(
                display,
                config,
                EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE),
                0,
            )
        check(context != EGL14.EGL_NO_CONTEXT) { "camera EGL context" }
        idle =
            EGL14.eglCreatePbufferSurface(
                display,
                config,
                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE),
                0,
            )
        // The context must be current before shaders are compiled and the texture is generated.
        current(idle)
        // picture places the quad on the target, and image maps the quad's texture coordinates
        // into the camera texture.
        val vertex =
            compileShader(
                GLES20.GL_VERTEX_SHADER,
                "attribute vec4 p; attribute vec4 t; uniform mat4 image; uniform mat4 picture; varying vec2 uv; void main(){gl_Position=picture*p; uv=(image*t).xy;}",
            )
        // A SurfaceTexture fills an external OES texture, which can only be sampled through
        // samplerExternalOES.
        val fragment =
            compileShader(
                GLES20.GL_FRAGMENT_SHADER,
                "#extension GL_OES_EGL_image_external : require\nprecision mediump float; uniform samplerExternalOES camera; varying vec2 uv; void main(){gl_FragColor=texture2D(camera,uv);}",
            )
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        // The shaders are only flagged for deletion here; they stay alive while attached to the
        // linked program.
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        check(linked[0] != 0) { GLES20.glGetProgramInfoLog(program) }

        val texture = IntArray(1)
        GLES20.glGenTextures(1, texture, 0)
        this.texture = texture[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.texture)
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        // The default buffer size sets the width×height of the buffers the camera producer writes
        // into cameraSurface.
        image = SurfaceTexture(this.texture).apply { setDefaultBufferSize(width, height) }
        cameraSurface = Surface(image)
        // The listener runs on the handler's thread; the released check drops frames that arrive
        // after release.
        image.setOnFrameAvailableListener({ if (!released) drawFrame() }, handler)
    }

    /**
     * The surface is recorded even if creating the EGL window fails, so a repeated call with the
     * same Surface does not retry.
     */
    fun setPreview(surface: Surface?) {
        if (released || previewSurface === surface) return
        // Binding idle first ensures the preview surface being destroyed is not the one current
        // after a draw.
        current(idle)
        if (preview != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, preview)
        preview = EGL14.EGL_NO_SURFACE
        previewSurface = surface
        if (surface == null || !surface.isValid) return
        runCatching { preview = window(surface) }
            .onFailure { Log.w("zero-call", "preview unavailable", it) }
    }

    /**
     * Clears the listener first so no drawFrame can run mid-teardown, and deletes GL objects while
     * the context is still current. It then unbinds the context, destroys idle and the context,
     * and terminates the display.
     */
    fun release() {
        if (released) return
        released = true
        image.setOnFrameAvailableListener(null)
        current(idle)
        cameraSurface.release()
        image.release()
        GLES20.glDeleteProgram(program)
        GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        if (preview != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, preview)
        if (output != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, output)
        EGL14.eglMakeCurrent(
            display,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_CONTEXT,
        )
        EGL14.eglDestroySurface(display, idle)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(display)
    }

    private fun drawFrame() {
        runCatching {
                current(idle)
                // Latches the newest camera buffer into the texture; getTransformMatrix must
                // follow it to match that buffer.
                image.updateTexImage()
                image.getTransformMatrix(cameraMatrix)
                val degrees = rotation()
                // Rotate (and mirror for the front camera) around the texture centre.
                Matrix.setIdentityM(adjustment, 0)
                Matrix.translateM(adjustment, 0, .5f, .5f, 0f)
                if (front) Matrix.scaleM(adjustment, 0, -1f, 1f, 1f)
                // The angle is the display rotation minus the sensor orientation; for example,
                // rotation 90 with sensor 90 gives 0. The Matrix calls post-multiply, so
                // coordinates are shifted by -0.5, rotated, mirrored, then shifted back.
                Matrix.rotateM(
                    adjustment,
                    0,
                    (degrees - sensorOrientation).toFloat(),
                    0f,
                    0f,
                    1f,
                )
                Matrix.translateM(adjustment, 0, -.5f, -.5f, 0f)
                // Because adjustment sits on the right, it acts on the coordinates before the
                // camera's own transform.
                Matrix.multiplyMM(textureMatrix, 0, cameraMatrix, 0, adjustment, 0)
                // Example: a 1280x720 frame at 90 degrees gives 720x1280; with a 1280x720 limit,
                // encodeSize swaps the limit to 720x1280, keeps scale 1 and returns 720x1280.
                val source = outputSize(width, height, degrees)
                val encode = encodeSize(source.first, source.second, encodeLimit)
                // On a size change, the old encoder surface is dropped and frameSize is told the
                // new size; a new surface is requested only once an uplink exists.
                if (encode.first != outputWidth || encode.second != outputHeight) {
                    if (output != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, output)
                    output = EGL14.EGL_NO_SURFACE
                    outputWidth = encode.first
                    outputHeight = encode.second
                    frameSize(outputWidth, outputHeight)
                }
                // Without an uplink, nothing is drawn to the encoder, but the size is still
                // tracked and reported.
                if (hasUplink()) {
                    if (output == EGL14.EGL_NO_SURFACE) {
                        output = window(encoder(outputWidth, outputHeight))
                        Log.i("zero-call", "camera output ${outputWidth}x$outputHeight rotation=$degrees")
                    }
                    draw(output, outputWidth, outputHeight, fit = false)
                    // Stamps the encoded frame with the camera buffer's timestamp before the swap
                    // hands it to the encoder.
                    EGLExt.eglPresentationTimeANDROID(display, output, image.timestamp)
                    check(EGL14.eglSwapBuffers(display, output)) { "camera encoder swap" }
                }
                // The preview runs inside its own runCatching, so a failing preview is dropped
                // through setPreview(null) without failing the encoder path.
                if (preview != EGL14.EGL_NO_SURFACE) {
                    val target = previewSurface
                    // Leaves the outer lambda as a success, so this frame skips the preview
                    // without logging.
                    if (target == null || !target.isValid) return@runCatching
                    runCatching {
                        val previewWidth = IntArray(1)
                        val previewHeight = IntArray(1)
                        EGL14.eglQuerySurface(display, preview, EGL14.EGL_WIDTH, previewWidth, 0)
                        EGL14.eglQuerySurface(display, preview, EGL14.EGL_HEIGHT, previewHeight, 0)
                        draw(preview, previewWidth[0], previewHeight[0], fit = true)
                        check(EGL14.eglSwapBuffers(display, preview))
                    }
                        .onFailure { setPreview(null) }
                }
            }
            .onFailure {
                // Logs at most once per 5 seconds; failures at 0 s, 2 s and 5.5 s past the last
                // log produce logs at 0 s and 5.5 s.
                val now = SystemClock.elapsedRealtime()
                if (now - lastErrorAt >= 5_000L) {
                    lastErrorAt = now
                    Log.e("zero-call", "camera frame failed", it)
                }
            }
    }

    /**
     * The parameters shadow the fields; this.outputWidth and this.outputHeight always mean the
     * encode size.
     */
    private fun draw(surface: EGLSurface, outputWidth: Int, outputHeight: Int, fit: Boolean) {
        current(surface)
        GLES20.glViewport(0, 0, outputWidth, outputHeight)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        Matrix.setIdentityM(pictureMatrix, 0)
        // Example: a 720x1280 frame (aspect 0.5625) in a 1920x1080 preview (aspect 1.778) scales x
        // by 0.316 and y by 1, which leaves bars at the sides.
        if (fit && outputWidth > 0 && outputHeight > 0) {
            // Letterbox the encoded frame inside the preview surface.
            val frame = this.outputWidth.toFloat() / this.outputHeight
            val viewport = outputWidth.toFloat() / outputHeight
            Matrix.scaleM(
                pictureMatrix,
                0,
                minOf(1f, frame / viewport),
                minOf(1f, viewport / frame),
                1f,
            )
        }
        // Only the front camera's preview gets this extra horizontal flip of the on-screen quad;
        // the encoder output does not.
        if (fit && front) Matrix.scaleM(pictureMatrix, 0, -1f, 1f, 1f)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "camera"), 0)
        GLES20.glUniformMatrix4fv(
            GLES20.glGetUniformLocation(program, "image"),
            1,
            false,
            textureMatrix,
            0,
        )
        GLES20.glUniformMatrix4fv(
            GLES20.glGetUniformLocation(program, "picture"),
            1,
            false,
            pictureMatrix,
            0,
        )
        // Feeds two floats per vertex for each attribute from the direct buffers; drawArrays then
        // draws the 4 vertices as a triangle strip.
        for ((name, buffer) in listOf("p" to vertices, "t" to coordinates)) {
            val location = GLES20.glGetAttribLocation(program, name)
            GLES20.glEnableVertexAttribArray(location)
            GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer)
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Binds the same surface for drawing and reading; a failure throws IllegalStateException,
     * which drawFrame's runCatching catches.
     */
    private fun current(surface: EGLSurface) {
        check(EGL14.eglMakeCurrent(display, surface, surface, context)) {
            "camera EGL make current"
        }
    }

    private fun window(surface: Surface): EGLSurface =
        EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0).also {
            check(it != EGL14.EGL_NO_SURFACE) { "camera EGL window" }
        }

    companion object {
        /**
         * Example: front camera, sensor 270, display 90 gives (270+90+360)%360 = 0; back camera,
         * sensor 90, display 90 gives 0. Adding 360 keeps the result non-negative for display
         * values up to 360.
         */
        fun rotationDegrees(sensor: Int, display: Int, front: Boolean) =
            (sensor + (if (front) display else -display) + 360) % 360

        /**
         * Swaps the sides for quarter turns, so 90 or 270 degrees turns 1280x720 into 720x1280.
         */
        fun outputSize(width: Int, height: Int, degrees: Int): Pair<Int, Int> =
            if (degrees % 180 == 0) width to height else height to width

        // Scales down to fit the limit (in the frame's orientation), keeping even dimensions.
        fun encodeSize(
            width: Int,
            height: Int,
            limit: Pair<Int, Int>,
        ): Pair<Int, Int> {
            var maximum = limit
            // For a portrait frame, the landscape limit is turned to portrait so each side is
            // compared with its matching bound.
            if (width < height) maximum = maximum.second to maximum.first
            // Capping the scale at 1 means frames are only ever scaled down, never up.
            val scale = minOf(
                1.0,
                maximum.first.toDouble() / width,
                maximum.second.toDouble() / height,
            )
            // Masking with 1.inv() clears the low bit, rounding down to even. For example,
            // 1000x563 with a 640x360 limit gives scale 0.6394, so 639 becomes 638 and 360 stays
            // 360.
            return Math.round(width * scale).toInt().and(1.inv()) to
                Math.round(height * scale).toInt().and(1.inv())
        }

        /**
         * Throws IllegalStateException carrying the shader info log when compilation fails.
         */
        private fun compileShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            check(status[0] != 0) { GLES20.glGetShaderInfoLog(shader) }
            return shader
        }
    }
}
