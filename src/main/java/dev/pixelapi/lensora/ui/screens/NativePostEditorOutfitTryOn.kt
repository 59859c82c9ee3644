/*
 * Hands the liveBitmap fixed at construction to onOutfitTryOn on every invocation.
 */
package dev.pixelapi.lensora.ui.screens

import android.graphics.Bitmap

class NativePostEditorOutfitTryOn(
    private val onOutfitTryOn: (Bitmap) -> Unit,
    private val liveBitmap: Bitmap,
) : () -> Unit {
    override fun invoke() { onOutfitTryOn(liveBitmap) }
}
