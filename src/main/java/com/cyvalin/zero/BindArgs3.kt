package com.cyvalin.zero

/** Binds the given arguments through NativeOneShot's run bind step. */
internal class BindArgs3(private val p1: String, private val p2: String, private val p3: String) : (String) -> String {
    /**
     * Same forwarding as BindArgs1 and BindArgs2; argsJson is the only per-call input.
     */
    override fun invoke(argsJson: String) = NativeOneShot.runBind(p1, p2, p3, argsJson)
}
