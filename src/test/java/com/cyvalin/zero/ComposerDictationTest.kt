/*
 * Checks how ComposerDictation turns recognizer callbacks into inserted text. FakeSource replaces
 * the speech recognizer: it keeps the RecognitionListener passed to start(), and the tests call
 * that listener directly. The constructor's second argument receives status updates as (message,
 * text, flag) and the third receives each insertion.
 */
package com.cyvalin.zero

import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposerDictationTest {
    /**
     * Keeps the listener from start() so the test can play recognizer callbacks, and counts stop()
     * calls.
     */
    private class FakeSource : ComposerDictation.Source {
        var listener: RecognitionListener? = null
        var stops = 0
        override fun start(listener: RecognitionListener) { this.listener = listener }
        override fun stop() { stops++ }
        override fun close() {}
    }

    /**
     * Wraps one phrase as a Bundle under RESULTS_RECOGNITION, the key that onResults and
     * onPartialResults read.
     */
    private fun said(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test fun doneInsertsEveryPhraseOnceTheRecognizerSettles() {
        val source = FakeSource()
        val inserted = mutableListOf<String>()
        val d = ComposerDictation(source, { _, _, _ -> }, { inserted += it })
        d.start()
        source.listener!!.onResults(said("hello"))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150))
        source.listener!!.onPartialResults(said("world"))
        // done() stops the source once but inserts nothing yet; only the final results for world
        // finish it, and both phrases arrive as one insertion joined by a space.
        d.done()
        assertEquals(1, source.stops)
        source.listener!!.onResults(said("world"))
        assertEquals(listOf("hello world"), inserted)
    }

    @Test fun anErrorKeepsThePartialTextForReview() {
        val source = FakeSource()
        var last: Triple<String, String, Boolean>? = null
        val inserted = mutableListOf<String>()
        val d = ComposerDictation(source, { s, t, a -> last = Triple(s, t, a) }, { inserted += it })
        d.start()
        source.listener!!.onPartialResults(said("half"))
        source.listener!!.onError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        // A permission error reports its message together with the partial text and the flag true,
        // keeping half for review.
        assertEquals(Triple("Allow microphone access to dictate.", "half", true), last)
        d.done()
        assertEquals(listOf("half"), inserted)
        // cancel() drops the kept text, so a further done() inserts nothing more.
        d.cancel(); d.done()
        assertTrue(inserted.size == 1)
    }
}
