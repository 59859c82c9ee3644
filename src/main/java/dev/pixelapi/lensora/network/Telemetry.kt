package dev.pixelapi.lensora.network

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Anonymous telemetry. Posts compact JSON to the telemetry event endpoint
 * with an `X-Install-Id` (random UUID, not tied to device hardware IDs).
 *
 * Design notes:
 * - Fire-and-forget: every call swallows any throwable. Telemetry must
 *   never crash the app it is reporting on.
 * - Extras whose keys look sensitive (api, token, email, prompt, password,
 *   file, image) are dropped before sending.
 * - Install ID: persisted in a dedicated SharedPreferences file and
 *   regenerated only if that file is wiped.
 */
object Telemetry {
    private const val TAG = "Telemetry"
    private const val PREFS = "lensora_telemetry"
    private const val INSTALL_ID_KEY = "install_id"
    /** Marks the timestamp of the newest ApplicationExitInfo we've already reported. */
    private const val LAST_EXIT_TIMESTAMP_KEY = "last_historical_exit_timestamp"

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    // SupervisorJob so one failing post never cancels the others; the exception
    // handler is a defensive fallback on top of the internal runCatching.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> },
    )

    // Crash handler is installed once per process.
    private val installed = AtomicBoolean(false)

    /** Stable per-install UUID. Generated on first use, then persisted. */
    @Synchronized
    private fun installId(ctx: Context): String {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The value from an earlier run is returned as is, so the ID changes only when this prefs
        // file is cleared.
        p.getString(INSTALL_ID_KEY, null)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        // apply() writes to disk asynchronously but updates the prefs at once, and calls are
        // serialised, so first calls racing on several threads all get the same UUID.
        p.edit().putString(INSTALL_ID_KEY, fresh).apply()
        return fresh
    }

    /**
     * Post a single telemetry event.
     *
     * @param ctx       context (used for install_id).
     * @param type      event type.
     * @param toolId    current tool id when the event fired, if known.
     * @param throwable optional — when set, extracts error_class + error_message + first_frame.
     * @param message   optional free-form message (used when there's no throwable message).
     * @param extras    small JSON-safe map; entries with sensitive-looking keys are dropped.
     */
    fun post(
        ctx: Context,
        type: String,
        toolId: String? = null,
        throwable: Throwable? = null,
        message: String? = null,
        extras: Map<String, Any?> = emptyMap(),
    ) {
        // Drop early before touching any prefs. Cheap to check on the caller thread.
        if (shouldDropEvent(type, throwable, message)) return
        val appCtx = ctx.applicationContext
        // Auth-step telemetry can also carry the native sign-in clear marker.
        // Clear the in-flight marker synchronously before the async POST.
        if (type == "auth_step" && message?.startsWith("native_") == true) {
            runCatching {
                appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(SIGNIN_INFLIGHT_KEY, false).commit()
            }
        }
        scope.launch {
            runCatching {
                val id = installId(appCtx)
                val frame = throwable?.stackTrace?.firstOrNull()?.let {
                    // Only the simple class name is kept. For example, a frame in com.x.Foo.bar at
                    // Foo.kt:12 becomes "Foo.bar(Foo.kt:12)"; a missing file name shows "?".
                    val cls = it.className.substringAfterLast('.')
                    "$cls.${it.methodName}(${it.fileName ?: "?"}:${it.lineNumber})"
                }
                val json = JSONObject().apply {
                    // These caps keep the event small. For example, a 40-character type is sent as
                    // its first 32 characters.
                    put("event_type", type.take(32))
                    if (toolId != null) put("tool_id", toolId.take(64))
                    if (throwable != null) {
                        put("error_class", throwable.javaClass.name.take(128))
                        // The throwable's message wins over the free-form message. An empty result
                        // omits error_message rather than sending "".
                        val raw = throwable.message ?: message ?: ""
                        val msg2k = raw.take(2048)
                        if (msg2k.isNotEmpty()) put("error_message", msg2k)
                    } else if (message != null) {
                        put("error_message", message.take(2048))
                    }
                    if (frame != null) put("first_frame", frame.take(512))
                    // Ship both the version name and the version code.
                    put("app_version", BuildIns.APP_VERSION_NAME)
                    put("app_vc",      BuildIns.APP_VERSION_CODE)
                    put("android_sdk", Build.VERSION.SDK_INT)
                    // For example, MANUFACTURER "Google" and MODEL "Pixel 8" are sent as
                    // "Google/Pixel 8", truncated to 64 characters.
                    put("device_model", (Build.MANUFACTURER + "/" + Build.MODEL).take(64))
                    // Defensive sanitize — extras MUST NOT contain api keys / emails / prompts.
                    if (extras.isNotEmpty()) {
                        val safe = JSONObject()
                        for ((k, v) in extras) {
                            val kl = k.lowercase()
                            // Matching is on substrings of the lowercased key, so a key like
                            // "profileImageUrl" or "capital" is dropped too. Values are never
                            // inspected.
                            if (kl.contains("api") || kl.contains("token") || kl.contains("email") ||
                                kl.contains("prompt") || kl.contains("password") ||
                                kl.contains("file") || kl.contains("image")
                            ) continue
                            // Null values become JSONObject.NULL, so the key is still present in
                            // the payload.
                            safe.put(k, v ?: JSONObject.NULL)
                        }
                        put("payload", safe)
                    }
                }
                val req = Request.Builder()
                    .url("${BuildIns.BASE_URL}/v1/telemetry/event")
                    .header("X-Install-Id", id)
                    .header("Content-Type", "application/json")
                    .post(json.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // The response body is closed unread; the status is ignored on this path.
                client.newCall(req).execute().use { }
            }.onFailure {
                // Intentionally swallow — telemetry must not propagate errors.
                Log.v(TAG, "telemetry post failed (ignored): ${it.message}")
            }
        }
    }

    /**
     * Marker stored while a native sign-in is in flight. Written with
     * commit() (synchronous) so it is on disk before the caller continues.
     */
    private const val SIGNIN_INFLIGHT_KEY = "native_signin_inflight"

    fun markSignInInFlight(ctx: Context) {
        runCatching {
            ctx.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SIGNIN_INFLIGHT_KEY, true)
                .commit()
        }
    }

    /** Clear the in-flight marker. */
    fun clearSignInInFlight(ctx: Context) {
        runCatching {
            ctx.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SIGNIN_INFLIGHT_KEY, false)
                .commit()
        }
    }

    /**
     * If a previous run left the sign-in in-flight marker set, clear it so a
     * later sign-in does not see a stale marker.
     */
    fun reportAbandonedSignIn(ctx: Context) {
        runCatching {
            val prefs = ctx.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val wasInFlight = prefs.getBoolean(SIGNIN_INFLIGHT_KEY, false)
            // The return exits reportAbandonedSignIn from inside the inline runCatching, so
            // nothing is written when the marker is already false.
            if (!wasInFlight) return
            // commit() so the disk write is synchronous.
            prefs.edit().putBoolean(SIGNIN_INFLIGHT_KEY, false).commit()
        }
    }

    /**
     * Wire a global crash handler (once per process). Chains to the previous
     * handler so the default behaviour (system crash dialog, process kill)
     * still happens after we POST.
     *
     * Uses the blocking `postBlockingBestEffort` on the crash path, not the
     * async `post`, since the process is about to die.
     */
    fun installCrashHandler(ctx: Context) {
        // Only the first call installs the handler. Later calls return early, so the handler
        // cannot wrap itself and post each crash twice.
        if (!installed.compareAndSet(false, true)) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val appCtx = ctx.applicationContext
        // The previous handler runs even if the POST throws, so the default crash behaviour is
        // kept. The POST runs first because the process may be killed once the chain continues.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { postBlockingBestEffort(appCtx, throwable) }
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Maps an `ApplicationExitInfo` reason from the previous process to a
     * telemetry message, or null if the exit is not worth reporting.
     */
    internal fun historicalExitMessage(reason: Int, description: String?): String? = when (reason) {
        android.app.ApplicationExitInfo.REASON_LOW_MEMORY ->
            "previous_process_low_memory"
        android.app.ApplicationExitInfo.REASON_CRASH_NATIVE ->
            "previous_process_native_crash"
        android.app.ApplicationExitInfo.REASON_CRASH ->
            "previous_process_java_crash"
        android.app.ApplicationExitInfo.REASON_OTHER ->
            if (description?.contains("MemoryLimiter", ignoreCase = true) == true) {
                "previous_process_memory_limiter"
            } else {
                null
            }
        else -> null
    }

    fun reportPreviousProcessExit(ctx: Context) {
        // getHistoricalProcessExitReasons and ApplicationExitInfo need API 30, so older devices
        // return here without reading prefs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val appCtx = ctx.applicationContext
        runCatching {
            val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val lastReported = prefs.getLong(LAST_EXIT_TIMESTAMP_KEY, 0L)
            val am = appCtx.getSystemService(ActivityManager::class.java)
            // At most the 10 newest records for this package; pid 0 means any process.
            val records = am.getHistoricalProcessExitReasons(appCtx.packageName, 0, 10)
            // Strictly greater than the stored watermark, so a record whose timestamp equals the
            // last reported one is not sent twice. With the default 0L, every returned record
            // counts on first run.
            val candidates = records.filter { it.timestamp > lastReported }
            val newestTs = candidates.maxOfOrNull { it.timestamp } ?: return
            // Newest reportable exit wins. For example, if the newest exit is a plain OTHER and
            // the one before it is LOW_MEMORY, LOW_MEMORY is reported, but only one event goes out
            // per launch.
            val selected = candidates
                .sortedByDescending { it.timestamp }
                .firstNotNullOfOrNull { info ->
                    historicalExitMessage(info.reason, info.description)?.let { it to info.reason }
                } ?: run {
                    // No record maps to a message, so the watermark still moves past this batch;
                    // otherwise the same uninteresting exits would be rescanned on every launch.
                    prefs.edit().putLong(LAST_EXIT_TIMESTAMP_KEY, newestTs).commit()
                    return
                }
            scope.launch {
                // Commit only after telemetry POST returns success. This
                // preserves an unreported OOM across process death/offline.
                if (postHistoricalExit(appCtx, selected.first, selected.second)) {
                    // Only the newest timestamp from this batch is stored, so older unreported
                    // candidates below it are skipped for good once any one POST succeeds.
                    prefs.edit().putLong(LAST_EXIT_TIMESTAMP_KEY, newestTs).commit()
                }
            }
        }
        // Failures are swallowed.
    }

    /** Posts a synthetic CRASH event for an exit we learned about from
     *  ApplicationExitInfo on the next launch (not our runtime crash handler).
     *  Returns true on 2xx, false otherwise so the caller can decide
     *  whether to advance the timestamp watermark. */
    private fun postHistoricalExit(ctx: Context, message: String, reasonCode: Int): Boolean = runCatching {
        val json = JSONObject().apply {
            put("event_type", "crash")
            put("error_class", "android.app.ApplicationExitInfo")
            put("error_message", message)
            put("app_version", BuildIns.APP_VERSION_NAME)
            put("app_vc",      BuildIns.APP_VERSION_CODE)
            put("android_sdk", Build.VERSION.SDK_INT)
            put("device_model", (Build.MANUFACTURER + "/" + Build.MODEL).take(64))
            put("payload", JSONObject().put("exit_reason_code", reasonCode))
        }
        val req = Request.Builder()
            .url("${BuildIns.BASE_URL}/v1/telemetry/event")
            .header("X-Install-Id", installId(ctx))
            .header("Content-Type", "application/json")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // True only for a 2xx response. Any thrown error, including a timeout, becomes false
        // through getOrDefault, so the caller keeps the watermark.
        client.newCall(req).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /**
     * Crash-path POST. Called from [installCrashHandler]'s uncaught-exception
     * handler with the process kill imminent. Blocks on the request and uses
     * a 2-second timeout (shorter than the default 8); best effort only.
     */
    private fun postBlockingBestEffort(ctx: Context, throwable: Throwable) {
        // Apply the same denylist as `post()`, since this is a separate path.
        if (shouldDropEvent("crash", throwable)) return
        val frame = throwable.stackTrace.firstOrNull()?.let {
            val cls = it.className.substringAfterLast('.')
            "$cls.${it.methodName}(${it.fileName ?: "?"}:${it.lineNumber})"
        } ?: ""
        val json = JSONObject().apply {
            put("event_type", "crash")
            put("error_class", throwable.javaClass.name.take(128))
            put("error_message", (throwable.message ?: "").take(2048))
            put("first_frame", frame.take(512))
            put("app_version", BuildIns.APP_VERSION_NAME)
            // Same fields as the async path but always sends first_frame and error_message, using
            // "" when either is missing, and never carries a payload or tool_id.
            put("app_vc",      BuildIns.APP_VERSION_CODE)
            put("android_sdk", Build.VERSION.SDK_INT)
            put("device_model", (Build.MANUFACTURER + "/" + Build.MODEL).take(64))
        }
        val id = installId(ctx)
        // Short-timeout one-shot client.
        val crashClient = OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder()
            .url("${BuildIns.BASE_URL}/v1/telemetry/event")
            .header("X-Install-Id", id)
            .header("Content-Type", "application/json")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        runCatching { crashClient.newCall(req).execute().use { } }
    }

    /** Event types that are never posted. */
    internal fun isDroppedEventType(type: String): Boolean =
        type == "input_rejected" || type == "auth_failure"

    /**
     * This joins to "Apple sign-in authorization failed" and is matched case-insensitively
     * anywhere inside a message.
     */
    private val droppedAppleAuthorizationCopy = listOf(
        "Apple",
        "sign-in",
        "authorization",
        "failed",
    ).joinToString(" ")

    private fun isDroppedMessage(message: String?): Boolean =
        (message?.contains(droppedAppleAuthorizationCopy, ignoreCase = true) == true) ||
            message == "native_signin_abandoned_prev_run"

    /**
     * Single decision point used by `post()` AND `postBlockingBestEffort()`.
     */
    internal fun shouldDropEvent(
        type: String,
        throwable: Throwable?,
        message: String? = null,
    ): Boolean =
        isDroppedEventType(type) ||
        throwable is PixelApi.SessionExpired ||
        isDroppedMessage(throwable?.message) ||
        isDroppedMessage(message)
}
