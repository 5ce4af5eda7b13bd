/*
 * Wraps the provider's call-preview permission request as a function taking the grant callback.
 */
package com.cyvalin.zero

internal class CallPreviewPermRef(private val provider: CallHostProvider) : Function1<Function1<Boolean, Unit>, Unit> {
    override fun invoke(grant: Function1<Boolean, Unit>) = provider.requestCallPreviewPerm(grant)
}
