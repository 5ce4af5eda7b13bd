package com.cyvalin.zero

/** Binds the given arguments through NativeOneShot's bindParams step. */
internal class ContactsReadValue(private val p1: String, private val p2: String, private val p3: String) : (String) -> String {
    /**
     * p1, p2 and p3 are fixed when created; each call passes only a new argsJson.
     */
    override fun invoke(argsJson: String) = NativeOneShot.bindParams(p1, p2, p3, argsJson)
}
