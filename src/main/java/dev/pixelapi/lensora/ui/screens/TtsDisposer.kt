package dev.pixelapi.lensora.ui.screens

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

/** Used as `onDispose` inside a [DisposableEffect] to shut down a [TextToSpeech] engine. */
class TtsDisposer(private val tts: TextToSpeech) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition and releases the engine, so it does not keep running
     * in the background.
     */
    override fun dispose() { tts.shutdown() }
}
