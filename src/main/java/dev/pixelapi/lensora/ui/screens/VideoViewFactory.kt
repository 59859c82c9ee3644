/*
 * Each call yields a new VideoView that streams the output URL.
 */
package dev.pixelapi.lensora.ui.screens

import android.net.Uri

import dev.pixelapi.lensora.network.PixelApi

// Builds a looping VideoView for the generation's output; playback errors are swallowed.
internal class VideoViewFactory(
    private val item: PixelApi.RecentGen,
) : (android.content.Context) -> android.widget.VideoView {
    override fun invoke(c: android.content.Context): android.widget.VideoView {
        val v = android.widget.VideoView(c)
        v.setVideoURI(Uri.parse(item.outputUrl))
        // Playback starts and loops only once prepared, when the MediaPlayer exists.
        v.setOnPreparedListener {
            it.isLooping = true
            v.start()
        }
        // Returning true marks errors as handled, which suppresses VideoView's error dialog.
        v.setOnErrorListener { _, _, _ -> true }
        return v
    }
}
