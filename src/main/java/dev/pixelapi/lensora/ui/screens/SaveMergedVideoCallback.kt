/*
 * Handles a merge result by copying the merged file to the gallery and writing a user-facing
 * status line into shared Compose state.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.util.MediaSaver
import java.io.File

internal class SaveMergedVideoCallback(
    private val ctx: Context,
    private val mergeStatus: MutableState<String>
) : (File?, String?) -> Unit {
    /**
     * A non-null file takes priority even if error is also set; error is only read when file is
     * null.
     */
    override fun invoke(file: File?, error: String?) {
        if (file != null) {
            val ok = MediaSaver.saveVideoFile(ctx, file, "local-merge")
            mergeStatus.value =
                if (ok) "Merged & saved to gallery — 100% on-device ✓"
                else "Merged (cache: ${file.name}) — gallery save failed"
        } else mergeStatus.value = "Merge failed: $error (server tool is always available)"
    }
}
