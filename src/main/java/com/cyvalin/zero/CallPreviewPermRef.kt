package com.cyvalin.zero

/**
 * Wraps provider.requestCallPreviewPerm as a plain function value taking the result callback.
 */
internal class CallPreviewPermRef(private val provider: CallHostProvider) : Function1<Function1<Boolean, Unit>, Unit> {
    override fun invoke(p1: Function1<Boolean, Unit>) = provider.requestCallPreviewPerm(p1)
}
