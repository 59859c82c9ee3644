/*
 * Another no-op Function0, private to this file, that ignores every call.
 */
package dev.pixelapi.lensora.ui.screens

private object ProfileEmptyAction2 : Function0<Unit> {
    override fun invoke() {}
}
