/*
 * Stores per-user state in one preferences DataStore on Context: the API key, email, a pending-job
 * string, a free-task counter and a review-prompt flag. Each reader takes the first snapshot of
 * the data flow, so it returns the current value once instead of observing changes. Each writer is
 * a single edit transaction. Missing entries read as 0, empty string or null.
 */
package dev.pixelapi.lensora.network

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * Minimal API-key/auth helpers — backed by DataStore via [dataStore].
 */
object UserStore {

  // MARK: - Free tier

  suspend fun freeTasksUsed(ctx: Context): Int =
    ctx.dataStore.data.first()[FREE_TASKS_USED] ?: 0

  suspend fun incrementFreeTasks(ctx: Context) {
    // The read and the increment happen inside one edit, so concurrent calls don't lose counts; an
    // absent counter becomes 1.
    ctx.dataStore.edit { it[FREE_TASKS_USED] = (it[FREE_TASKS_USED] ?: 0) + 1 }
  }

  // MARK: - Review nudge

  suspend fun reviewPromptDone(ctx: Context): Boolean =
    (ctx.dataStore.data.first()[REVIEW_PROMPT_DONE] ?: 0) == 1

  /**
   * The flag is stored as an int; reviewPromptDone treats absence or any value other than 1 as
   * false.
   */
  suspend fun markReviewPromptDone(ctx: Context) {
    ctx.dataStore.edit { it[REVIEW_PROMPT_DONE] = 1 }
  }

  // MARK: - Auth persistence

  suspend fun apiKey(ctx: Context): String =
    normalizeApiKey(ctx.dataStore.data.first()[API_KEY_PREF].orEmpty())
  suspend fun email(ctx: Context): String =
    ctx.dataStore.data.first()[USER_EMAIL_PREF].orEmpty()

  /**
   * Null when nothing was saved or after clearPendingJob.
   */
  suspend fun pendingJob(ctx: Context): String? =
    ctx.dataStore.data.first()[PENDING_JOB_PREF]

  /**
   * Checks the key after normalizeApiKey, so a blank result counts as signed out.
   */
  suspend fun isSignedIn(ctx: Context): Boolean = apiKey(ctx).isNotBlank()

  suspend fun setApiKey(ctx: Context, key: String, email: String = "") {
    ctx.dataStore.edit {
      it[API_KEY_PREF] = normalizeApiKey(key)
      // A blank email leaves any previously stored email in place.
      if (email.isNotBlank()) it[USER_EMAIL_PREF] = email
    }
  }

  suspend fun clear(ctx: Context) {
    // Removes every key, including the free-task counter and the review flag, not only the auth
    // entries.
    ctx.dataStore.edit { it.clear() }
    // also reset the native sign-in bridge state
    NativeSignInBus.resetReplayCache()
    NativeSignInBus.inFlight.set(false)
  }

  suspend fun savePendingJob(ctx: Context, json: String) {
    ctx.dataStore.edit { it[PENDING_JOB_PREF] = json }
  }

  suspend fun clearPendingJob(ctx: Context) {
    ctx.dataStore.edit { it.remove(PENDING_JOB_PREF) }
  }
}

internal val Context.dataStore by preferencesDataStore(name = "lensora_user")

private val API_KEY_PREF = stringPreferencesKey("api_key")
private val USER_EMAIL_PREF = stringPreferencesKey("user_email")
private val PENDING_JOB_PREF = stringPreferencesKey("pending_job")
private val FREE_TASKS_USED = intPreferencesKey("free_tasks_used")
private val REVIEW_PROMPT_DONE = intPreferencesKey("review_prompt_done")
