/*
 * Hands the liveBitmap fixed at construction to onSave when invoked.
 */
package dev.pixelapi.lensora.ui.screens

import android.graphics.Bitmap

class NativePostEditorSave(
    private val onSave: (Bitmap) -> Unit,
    private val liveBitmap: Bitmap,
) : () -> Unit {
    override fun invoke() { onSave(liveBitmap) }
}
