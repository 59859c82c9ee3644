package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.internal.composableLambdaInstance

// Shared untracked composable instance for the back button label.
internal object AgeRestrictedScreenLabels {
  /**
   * The key 459067902 identifies this lambda to Compose; false marks it as untracked, so it is
   * never recomposed.
   */
  @JvmField
  val backToTools = composableLambdaInstance(
      459067902,
      false,
      BackToToolsLabel
  )
}
