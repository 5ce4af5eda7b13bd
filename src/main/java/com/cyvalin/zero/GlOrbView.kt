/*
 * Animates a full-screen orb by running a GLES 2.0 fragment shader over one quad on every frame.
 * The view asks for a version 2 context and hands drawing to OrbRenderer, whose callbacks all run
 * on the GL thread. onSurfaceCreated compiles and links the program, caches its attribute and
 * uniform locations and stamps the start time. onSurfaceChanged records the surface size, and
 * onDrawFrame clears the surface, then feeds elapsed seconds and that size as uniforms before
 * drawing. A shared failed flag stops drawing, leaving only the clear color.
 */
package com.cyvalin.zero

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * A fullscreen-quad fragment shader that draws a pulsing violet/magenta/cyan orb.
 *
 * Continuously animating, plain GLES 2.0 via the framework GLSurfaceView.
 *
 * Defensive throughout: any compile/link failure leaves the view rendering the clear color
 * rather than crashing the surface.
 */
class GlOrbView(context: Context) : GLSurfaceView(context) {

    private companion object {
        private const val TAG = "GlOrbView"

        // Plain GLES 2.0 shaders, no ES 3.0 features (e.g. #version 300 es).
        private const val VERT_SRC = """
            attribute vec2 a_pos;
            varying vec2 v_pos;
            void main() {
                v_pos = a_pos;
                gl_Position = vec4(a_pos, 0.0, 1.0);
            }
        """

        /**
         * The aspect step keeps the orb round. On a 1080×1920 surface the aspect is 0.5625, so a
         * clip-space y of 0.5 becomes about 0.889. Pulse swings between 0 and 1, so the radius
         * swings between 0.52 and 0.57. The reversed smoothstep edges make core 1 inside radius
         * minus 0.32 and 0 beyond radius.
         */
        private const val FRAG_SRC = """
            precision mediump float;
            varying vec2 v_pos;
            uniform float u_time;
            uniform vec2 u_res;
            void main() {
                vec2 p = v_pos;
                float aspect = u_res.x / max(u_res.y, 1.0);
                if (aspect > 1.0) p.x *= aspect; else p.y /= aspect;
                float d = length(p);
                float pulse = 0.5 + 0.5 * sin(u_time * 1.5);
                float radius = 0.52 + 0.05 * pulse;
                float core = smoothstep(radius, radius - 0.32, d);
                float glow = exp(-d * d * 3.0) * (0.55 + 0.45 * pulse);
                vec3 violet = vec3(0.36, 0.42, 1.0);
                vec3 magenta = vec3(0.95, 0.32, 0.86);
                vec3 cyan = vec3(0.24, 0.92, 0.96);
                float hue = 0.5 + 0.5 * sin(u_time * 0.5);
                vec3 base = mix(violet, magenta, hue);
                vec3 col = mix(base, cyan, core * 0.5);
                vec3 dark = vec3(0.059, 0.071, 0.149);
                float lum = clamp(core + glow, 0.0, 1.0);
                vec3 outc = mix(dark, col, lum);
                outc += vec3(1.0) * smoothstep(0.16, 0.0, d) * 0.45 * pulse;
                gl_FragColor = vec4(outc, 1.0);
            }
        """

        // Clear color, which is all the surface shows if shader setup fails.
        private const val BG_R = 0.05882353f   // #0F1226
        private const val BG_G = 0.07058824f
        private const val BG_B = 0.14901961f
    }

    private class OrbRenderer : Renderer {
        private var program = 0
        private var aPos = 0
        /**
         * -1 is what GL returns for a missing uniform, so onDrawFrame sets a uniform only when its
         * location is at least 0.
         */
        private var uTime = -1
        private var uRes = -1
        private var startNanos = 0L
        private var resW = 1f
        private var resH = 1f
        private var failed = false

        // Fullscreen quad (two triangles, TRIANGLE_STRIP order) in clip space.
        private val quad = floatArrayOf(
            -1f, -1f,   1f, -1f,
            -1f,  1f,   1f,  1f
        )
        /**
         * GL reads vertex data from native memory, so the buffer must be direct and in native byte
         * order. It holds eight floats of 4 bytes each, which is 32 bytes.
         */
        private val vbuf: FloatBuffer = ByteBuffer
            .allocateDirect(quad.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply { put(quad); position(0) }

        /**
         * Runs again whenever a new EGL context is created. Every GL name from a lost context is
         * invalid, so the program is rebuilt here each time.
         */
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            // Always at least paint the solid background, even if everything below fails.
            GLES20.glClearColor(BG_R, BG_G, BG_B, 1f)
            // A failure of an earlier context does not carry over to this one.
            failed = false

            try {
                val vs = compile(GLES20.GL_VERTEX_SHADER, VERT_SRC)
                val fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAG_SRC)
                if (vs == 0 || fs == 0) {
                    failed = true
                    return
                }
                val prog = GLES20.glCreateProgram()
                if (prog == 0) { failed = true; return }

                GLES20.glAttachShader(prog, vs)
                GLES20.glAttachShader(prog, fs)
                GLES20.glLinkProgram(prog)

                val linkStatus = IntArray(1)
                GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linkStatus, 0)
                if (linkStatus[0] == 0) {
                    Log.w(TAG, "orb program link failed: ${GLES20.glGetProgramInfoLog(prog)}")
                    GLES20.glDeleteProgram(prog)
                    failed = true
                    return
                }

                // The shaders stay attached until the program is deleted, so freeing them after a
                // successful link does not affect drawing.
                GLES20.glDeleteShader(vs)
                GLES20.glDeleteShader(fs)

                program = prog
                aPos = GLES20.glGetAttribLocation(prog, "a_pos")
                uTime = GLES20.glGetUniformLocation(prog, "u_time")
                uRes = GLES20.glGetUniformLocation(prog, "u_res")
                // Time is measured from this point, so the animation restarts from zero whenever
                // the context is recreated.
                startNanos = System.nanoTime()
            } catch (t: Throwable) {
                Log.w(TAG, "orb GL init failed; showing dark surface", t)
                failed = true
            }
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
            resW = width.toFloat()
            // A zero height is replaced with 1 before it reaches u_res. The shader also guards its
            // division with max(u_res.y, 1.0).
            resH = if (height == 0) 1f else height.toFloat()
        }

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            // program stays 0 until a link succeeds, so this also covers a surface that was never
            // fully set up.
            if (failed || program == 0) return

            try {
                GLES20.glUseProgram(program)

                val tSec = (System.nanoTime() - startNanos) / 1_000_000_000f
                if (uTime >= 0) GLES20.glUniform1f(uTime, tSec)
                if (uRes >= 0) GLES20.glUniform2f(uRes, resW, resH)

                // glVertexAttribPointer reads from the buffer's current position, so the position
                // is rewound before each draw.
                vbuf.position(0)
                GLES20.glEnableVertexAttribArray(aPos)
                GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, vbuf)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                GLES20.glDisableVertexAttribArray(aPos)
            } catch (t: Throwable) {
                Log.w(TAG, "orb draw failed; halting animation", t)
                // Once a draw throws, every later frame only clears the surface, until
                // onSurfaceCreated resets the flag on a new context.
                failed = true
            }
        }

        /**
         * Returns 0, the GL name for no object, when creation or compilation fails, and deletes
         * the shader on compile failure.
         */
        private fun compile(type: Int, src: String): Int {
            val shader = GLES20.glCreateShader(type)
            if (shader == 0) return 0
            GLES20.glShaderSource(shader, src)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                Log.w(TAG, "orb shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}")
                GLES20.glDeleteShader(shader)
                return 0
            }
            return shader
        }
    }

    /**
     * The client version must be set before setRenderer, and renderMode can only be set after
     * setRenderer, so these calls must stay in this order.
     */
    init {
        setEGLContextClientVersion(2)
        // Ask to keep the GL context across pause/resume so shaders need not be rebuilt.
        setPreserveEGLContextOnPause(true)
        setRenderer(OrbRenderer())
        // Redraw every frame: the shader animates on `u_time`.
        renderMode = RENDERMODE_CONTINUOUSLY
    }
}
