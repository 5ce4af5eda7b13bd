package com.cyvalin.zero

/** Binds the given arguments through NativeOneShot's bindParams step. */
internal class GeoFixValue(private val p1: String, private val p2: String, private val p3: String) : (String) -> String {
    /**
     * Forwards exactly as ContactsReadValue does; the three parameters never change after construction.
     */
    override fun invoke(argsJson: String) = NativeOneShot.bindParams(p1, p2, p3, argsJson)
}
