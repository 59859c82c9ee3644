/*
 * Waits three seconds, then refreshes the account only if the stage is still running and not in
 * demo mode; fetch errors are swallowed and the previous value stays.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

import dev.pixelapi.lensora.network.PixelApi

import kotlinx.coroutines.delay

internal suspend fun pollAccountAfterDelay(
    isDemo: Boolean,
    stage: MutableState<Stage>,
    key: String,
    account: MutableState<PixelApi.Account?>
) {
    delay(3_000)
    if (stage.value == Stage.RUNNING && !isDemo) {
        runCatching { account.value = PixelApi.account(key) }
    }
}
