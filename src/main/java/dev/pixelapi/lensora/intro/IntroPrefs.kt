package dev.pixelapi.lensora.intro

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.first

private val Context.introDataStore by preferencesDataStore(name = "lensora_intro")

private val MASTER_TOGGLE_KEY = booleanPreferencesKey("show_tool_intros")

/** Builds the DataStore key that records whether [toolId]'s first-run gate has been seen. */
private fun seenKey(toolId: String): Preferences.Key<Boolean> =
    booleanPreferencesKey("seen_intro_$toolId")

/**
 * Persists the tool-intro master toggle and per-tool "seen" flags in a
 * dedicated DataStore (one boolean per tool + the master switch).
 */
object IntroPrefs {

    // A missing master key reads as true, so intros show on a fresh install until the user turns
    // them off.
    suspend fun showIntros(ctx: Context): Boolean =
        ctx.introDataStore.data.first()[MASTER_TOGGLE_KEY] ?: true

    suspend fun setShowIntros(ctx: Context, on: Boolean) {
        ctx.introDataStore.edit { it[MASTER_TOGGLE_KEY] = on }
    }

    // A missing flag reads as false, so a tool never marked, or one wiped by resetSeen, counts as
    // unseen.
    suspend fun hasSeen(ctx: Context, toolId: String): Boolean =
        ctx.introDataStore.data.first()[seenKey(toolId)] ?: false

    suspend fun markSeen(ctx: Context, toolId: String) {
        ctx.introDataStore.edit { it[seenKey(toolId)] = true }
    }

    /**
     * Wipe all per-tool "seen" flags so every intro re-shows once. The
     * master toggle is preserved — if the user had turned intros off, they
     * stay off after the reset.
     */
    suspend fun resetSeen(ctx: Context) {
        // Matches by key-name prefix, so keys not under "seen_intro_" stay, including the master
        // toggle. Keys are collected with filter before removal, so the map is not changed while
        // being iterated.
        ctx.introDataStore.edit { prefs ->
            prefs.asMap().keys
                .filter { it.name.startsWith("seen_intro_") }
                .forEach { prefs.remove(it) }
        }
    }
}

/**
 * Best-effort launcher for an optional YouTube video: opens [url] with an
 * ACTION_VIEW intent in a new task. No-op (silent) on any error.
 */
fun openYouTube(ctx: Context, url: String) {
    // Errors such as no app able to handle the URL are caught here and ignored.
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // NEW_TASK is needed when ctx is not an Activity, since starting from a non-Activity
            // context without it throws.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    } catch (_: Throwable) {
        /* swallow */
    }
}
