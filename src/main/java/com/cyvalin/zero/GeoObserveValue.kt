package com.cyvalin.zero

/** Binds the given arguments through NativeOneShot's bindParams step. */
internal class GeoObserveValue(private val p1: String, private val p2: String, private val p3: String) : (String) -> String {
    /**
     * Same forwarding as ContactsReadValue and GeoFixValue; argsJson is the only per-call input.
     */
    override fun invoke(argsJson: String) = NativeOneShot.bindParams(p1, p2, p3, argsJson)
}
