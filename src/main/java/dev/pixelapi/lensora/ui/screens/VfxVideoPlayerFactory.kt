package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.VideoView

/**
 * Factory lambda for AndroidView — creates a VideoView that loops the clip once prepared.
 */
internal class VfxVideoPlayerFactory(private val url: String) : (Context) -> VideoView {
    /**
     * The URL string is parsed into a Uri when the view is created.
     */
    override fun invoke(c: Context): VideoView = VideoView(c).apply {
        setVideoURI(Uri.parse(url))
        // Playback starts only after preparation, and looping is set on the prepared MediaPlayer.
        setOnPreparedListener { mp ->
            mp.isLooping = true
            start()
        }
    }
}
