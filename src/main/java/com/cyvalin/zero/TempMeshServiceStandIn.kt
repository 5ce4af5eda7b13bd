package com.cyvalin.zero

// TEMPORARY, calls branch only: the compile shape of MeshService.callCapture, which the shared
// microphone and camera call, while MeshService.kt waits in `pending` for the background
// branch's ControlPoller and ZeroA11yService. Delete this file when MeshService.kt joins the
// build (it then clashes with the real class).
class MeshService {
    companion object {
        fun callCapture(microphone: Boolean? = null, camera: Boolean? = null) {}
    }
}
