package com.cyvalin.zero

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * Zero's accessibility service. It acts on no event; while the user has it switched on and the
 * system has it connected, [instance] is it, which AndroidRuntimeStatus reports.
 */
class ZeroA11yService : AccessibilityService() {

    override fun onServiceConnected() {
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        /** The connected service, or null. */
        @Volatile
        var instance: ZeroA11yService? = null
            private set
    }
}
