package com.cyvalin.zero

import android.hardware.biometrics.BiometricPrompt

/** Reports a biometric prompt's outcome: true on success, false on error; a failed attempt reports nothing. */
class BiometricCallback(private val cb: (Boolean) -> Unit) :
    BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = cb(true)
    override fun onAuthenticationError(code: Int, msg: CharSequence) = cb(false)
    /**
     * A rejected attempt leaves the prompt open, so only success or error calls cb.
     */
    override fun onAuthenticationFailed() = Unit
}
