/*
 * Turns upload byte counts into a progress line in the prep status, and prepProgress exposes this
 * as a function on that state.
 */
package dev.pixelapi.lensora.ui.screens

private class UploadProgressHandler(
    private val prepStatus: androidx.compose.runtime.MutableState<String>
) : kotlin.jvm.functions.Function2<Long, Long, Unit> {
  override fun invoke(loaded: Long, total: Long) {
      // A total of zero or less skips the division and shows a plain message.
      if (total > 0) {
          // For example, 5,242,880 of 10,485,760 bytes gives 50%, shown as 5.0/10.0 MB.
          val pct = (loaded * 100 / total).toInt()
          // show uploaded and total size in MB alongside the percentage
          writePrepStatus(prepStatus, "Uploading ${"%.1f".format(loaded/1_048_576.0)}/${"%.1f".format(total/1_048_576.0)} MB ($pct%)…")
      } else {
          writePrepStatus(prepStatus, "Uploading…")
      }
  }
}

internal fun androidx.compose.runtime.MutableState<String>.prepProgress(): (Long, Long) -> Unit = UploadProgressHandler(this)::invoke
