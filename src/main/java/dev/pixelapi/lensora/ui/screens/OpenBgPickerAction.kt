/*
 * Opens the background picker, filtered to any image MIME type.
 */
package dev.pixelapi.lensora.ui.screens

internal class OpenBgPickerAction(
    private val bgPicker: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>
) : () -> Unit {
  override fun invoke() { bgPicker.launch("image/*") }
}
