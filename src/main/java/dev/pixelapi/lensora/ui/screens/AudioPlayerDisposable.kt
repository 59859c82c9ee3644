package dev.pixelapi.lensora.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * DisposableEffectResult for the audio result pane — releases the
 * MediaPlayer and clears the cached ref when the composable leaves
 * composition.
 */
internal class AudioPlayerDisposable(
    private val player: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The property delegate writes through to the shared state, so clearing here also clears
        // the reference other readers hold.
        var ref by player
        ref?.release()
        // Nulling after release keeps later code from touching a released player.
        ref = null
    }
}
