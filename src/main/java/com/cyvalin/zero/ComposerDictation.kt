/*
 * Runs a dictation session as a chain of single-utterance recognition passes from a Source,
 * collecting each finished phrase and reporting progress through show. start opens the first pass
 * and arms a two-minute cap. Each result or quiet-end error settles a phrase, and 100 ms later the
 * next pass begins, until stopping is set. done or the cap requests a stop, and the last result or
 * a two-second fallback leads to finish, which inserts the joined transcript or shows it for
 * review. close cancels every posted timer and releases the source at most once.
 */
package com.cyvalin.zero

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * The third argument of show is true while listening. Once the session has ended, it is true only
 * when there is transcript text.
 */
class ComposerDictation(
    private val source: Source,
    private val show: (status: String, text: String, active: Boolean) -> Unit,
    private val insert: (String) -> Unit,
) {
    interface Source {
        fun start(listener: RecognitionListener)
        fun stop()
        fun close()
    }

    private val main = Handler(Looper.getMainLooper())
    private val phrases = mutableListOf<String>()
    /**
     * Only callbacks from this listener count. Clearing or replacing it makes late callbacks from
     * earlier passes no-ops.
     */
    private var current: RecognitionListener? = null
    private var partial = ""
    private var stopping = false
    /**
     * Set by stopRecording. It decides whether finish inserts the text or shows it for review.
     */
    private var insertOnStop = false
    private var closed = false
    private var cancelled = false

    companion object {
        private const val MAX_DURATION_MS = 120_000L

        /**
         * Returns null below Android 12 or when no on-device recognizer is available. The intent
         * requests free-form partial results, one hypothesis, and offline preference.
         */
        fun onDevice(activity: Activity): Source? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || !SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)
            ) return null
            val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity)
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                )
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            return object : Source {
                override fun start(listener: RecognitionListener) {
                    recognizer.setRecognitionListener(listener)
                    recognizer.startListening(intent)
                }

                override fun stop() = recognizer.stopListening()

                override fun close() = recognizer.destroy()
            }
        }
    }

    fun start() {
        nextUtterance()
        // The cap is armed only if the first pass did not already close the session. When it
        // fires, recording stops without inserting, so the text is left for review.
        if (!closed) main.postDelayed({ stopRecording(insertWhenReady = false) }, MAX_DURATION_MS)
    }

    fun done() {
        if (cancelled) return
        // After the session has closed, done inserts the transcript as it stands, which can be an
        // empty string.
        if (closed) insert(transcript()) else stopRecording(insertWhenReady = true)
    }

    fun cancel() {
        cancelled = true
        close()
    }

    private fun transcript(): String = phrases.joinToString(" ")

    /**
     * For example, phrases ["hello", "world"] with partial "how" gives "hello world how". An empty
     * partial is filtered out, so no trailing space appears.
     */
    private fun preview(): String = (phrases + partial).filter(String::isNotEmpty).joinToString(" ")

    private fun nextUtterance() {
        if (closed || stopping) return
        show("Listening…", preview(), true)
        val listener: RecognitionListener = object : RecognitionListener {
            override fun onPartialResults(results: Bundle?) {
                if (current !== this) return
                partial = words(results)
                show(if (stopping) "Finishing dictation…" else "Listening…", preview(), !stopping)
            }

            override fun onResults(results: Bundle?) {
                if (current !== this) return
                settle(words(results))
            }

            override fun onError(error: Int) {
                if (current !== this) return
                // These errors count as a normal end of a pass, and the last partial is kept as
                // the phrase.
                if (error == SpeechRecognizer.ERROR_NO_MATCH ||
                    error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                ) {
                    settle(partial)
                } else {
                    interrupted(
                        when (error) {
                            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                                "Allow microphone access to dictate."

                            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                                "On-device dictation is unavailable for this language."

                            else -> "Dictation was interrupted. Try the microphone again."
                        },
                    )
                }
            }

            override fun onReadyForSpeech(params: Bundle?) = Unit

            override fun onBeginningOfSpeech() = Unit

            override fun onRmsChanged(rmsdB: Float) = Unit

            override fun onBufferReceived(buffer: ByteArray?) = Unit

            override fun onEndOfSpeech() = Unit

            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        }
        // current is assigned before start so that callbacks fired during start are accepted.
        current = listener
        try {
            source.start(listener)
        } catch (error: Throwable) {
            interrupted("Couldn’t start on-device dictation.")
        }
    }

    /**
     * Uses only the first hypothesis, trimmed. A missing bundle or list yields "".
     */
    private fun words(bundle: Bundle?): String = bundle
        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull()
        ?.trim()
        .orEmpty()

    private fun settle(words: String) {
        // Clearing current first makes the pass's later callbacks no-ops.
        current = null
        if (words.isNotEmpty()) phrases += words
        partial = ""
        // While stopping, no further pass is scheduled.
        if (stopping) return finish()
        show("Listening…", preview(), true)
        main.postDelayed({ nextUtterance() }, 100)
    }

    private fun stopRecording(insertWhenReady: Boolean) {
        if (closed || stopping) return
        stopping = true
        insertOnStop = insertWhenReady
        // Between passes nothing is running, so finishing happens immediately.
        if (current == null) return finish()
        show("Finishing dictation…", preview(), false)
        // A fallback in case the recognizer never reports after stop. Whichever comes first wins,
        // because finish closes the session and cancels the other.
        main.postDelayed({ settle(partial) }, 2_000)
        try {
            source.stop()
        } catch (error: Throwable) {
            settle(partial)
        }
    }

    private fun finish() {
        close()
        // Text is inserted only when done requested it and phrases exist. Otherwise the transcript
        // is shown with "No speech detected." or "Review dictation".
        if (insertOnStop && phrases.isNotEmpty()) {
            insert(transcript())
        } else {
            show(
                if (phrases.isEmpty()) "No speech detected." else "Review dictation",
                transcript(),
                phrases.isNotEmpty(),
            )
        }
    }

    private fun interrupted(status: String) {
        // The unfinished partial is kept so an interruption does not discard it.
        if (partial.isNotEmpty()) phrases += partial
        close()
        show(status, transcript(), phrases.isNotEmpty())
    }

    private fun close() {
        if (closed) return
        closed = true
        current = null
        // Drops the cap timer, the stop fallback and any pending next pass. Errors from
        // source.close are swallowed.
        main.removeCallbacksAndMessages(null)
        runCatching { source.close() }
    }
}
