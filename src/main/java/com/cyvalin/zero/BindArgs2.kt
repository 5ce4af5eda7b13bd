package com.cyvalin.zero

/** Binds the given arguments through NativeOneShot's run bind step. */
internal class BindArgs2(private val p1: String, private val p2: String, private val p3: String) : (String) -> String {
    /**
     * Forwards exactly as BindArgs1 does; the three parameters never change after construction.
     */
    override fun invoke(argsJson: String) = NativeOneShot.runBind(p1, p2, p3, argsJson)
}
