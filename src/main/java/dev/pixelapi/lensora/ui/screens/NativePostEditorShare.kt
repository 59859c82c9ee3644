/*
 * Hands the liveBitmap fixed at construction to onShare when invoked.
 */
package dev.pixelapi.lensora.ui.screens

import android.graphics.Bitmap

class NativePostEditorShare(
    private val onShare: (Bitmap) -> Unit,
    private val liveBitmap: Bitmap,
) : () -> Unit {
    override fun invoke() { onShare(liveBitmap) }
}
