package com.cyvalin.zero

/** Forwards a value to NativeOneShot's postValue step for the given result route. */
internal class ValuePost(
    private val result: String,
    private val nav: (String) -> Unit,
    private val shot: NativeOneShot,
) : (String) -> Unit {
    /**
     * Result, nav and shot are fixed at construction; only value changes per call.
     */
    override fun invoke(value: String) = NativeOneShot.postValue(result, nav, shot, value)
}
