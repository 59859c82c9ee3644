package dev.pixelapi.lensora.ui.screens

private class Step2PlacementShadowOpacity(
    private val onShadowOpacityChange: (Int) -> Unit,
) : Function1<Float, Unit> {
    override fun invoke(value: Float) {
        // Slider floats are truncated to whole opacity steps.
        onShadowOpacityChange(value.toInt())
    }
}
