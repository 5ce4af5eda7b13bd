package com.cyvalin.zero

import android.view.GestureDetector
import android.view.MotionEvent

// A double tap resets the width to its default and commits it.
class DoubleTapListener(
    private val resizeTo: (Int) -> Unit,
    private val renderer: SceneRenderer,
    private val defW: Int,
    private val commit: () -> Unit
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        // defW is in dp and is converted to pixels here.
        resizeTo(renderer.dp(defW))
        commit()
        // Consumes the double tap.
        return true
    }
}
