/*
 * Passes the key and bytes straight to the API's face detection call.
 */
package dev.pixelapi.lensora.ui.screens

import dev.pixelapi.lensora.network.PixelApi

internal suspend fun runFaceDetection(key: String, detBytes: ByteArray): PixelApi.FaceDetection =
    PixelApi.detectFaces(key, detBytes)
