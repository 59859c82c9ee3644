package dev.pixelapi.lensora

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.pixelapi.lensora.intro.IntroPrefs
import dev.pixelapi.lensora.intro.ToolIntroDef

/**
 * Decides whether the tool intro is shown: only when an [introDef] exists,
 * intros are enabled in [IntroPrefs] and the intro for [id] hasn't been seen.
 *
 * `introResolved` is set to true only at the end of the load.
 */
internal suspend fun resolveIntro(
    ctx: Context,
    id: String,
    introDef: ToolIntroDef?,
    showIntro: MutableState<Boolean>,
    introResolved: MutableState<Boolean>,
) {
    // Both lookups happen before either state is written, so showIntro is never read half-decided.
    val introsEnabled = IntroPrefs.showIntros(ctx)
    val seen = IntroPrefs.hasSeen(ctx, id)
    // A missing intro definition hides the intro even when intros are enabled and unseen.
    showIntro.value = introDef != null && introsEnabled && !seen
    // Set after showIntro, so a reader waiting on this flag sees the final decision.
    introResolved.value = true
}
