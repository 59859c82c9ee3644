/*
 * Holds the latest release's code, name, store link, notes, and whether an update is available or
 * forced.
 */
package dev.pixelapi.lensora.network

data class AppUpdateInfo(
    val latestCode: Int,
    val latestName: String,
    val storeUrl: String,
    val notes: String,
    val updateAvailable: Boolean,
    val forceUpgrade: Boolean,
)
