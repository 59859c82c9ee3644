/*
 * Captures one VFX engine and, when invoked as a no-argument function, passes that engine's id to
 * setEngineKind for the shared engineKind state.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.network.PixelApi

class SelectEngineAction(
    private val engine: PixelApi.VfxEngine,
    private val engineKind: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setEngineKind(engineKind, engine.id)
    }
}
