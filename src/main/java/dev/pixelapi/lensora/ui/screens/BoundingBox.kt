package dev.pixelapi.lensora.ui.screens

// Integer rectangle: top-left corner plus width and height.
data class BoundingBox(val x: Int, val y: Int, val w: Int, val h: Int)
