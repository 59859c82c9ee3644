package dev.pixelapi.lensora.ui.screens

import android.graphics.Bitmap

/**
 * Drops the label and the bitmap, which may be null.
 */
object ResultPaneBitmapIgnored : (String, Bitmap?) -> Unit {
    override fun invoke(p1: String, p2: Bitmap?) = Unit
}
