package dev.pixelapi.lensora.ui.screens

import android.graphics.Bitmap

/**
 * Drops the tool id and the bitmap, which may be null.
 */
object ResultPaneBitmapIgnored : (String, Bitmap?) -> Unit {
    override fun invoke(toolId: String, bitmap: Bitmap?) = Unit
}
