package dev.pixelapi.lensora.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import dev.pixelapi.lensora.MainActivity
import dev.pixelapi.lensora.R
import dev.pixelapi.lensora.tools.allTools
import java.io.File

/**
 * Durable generation worker. Backed by WorkManager + a foreground notification,
 * so if the user backgrounds / exits the app mid-generation the work keeps
 * running and the result is delivered when the app comes back.
 *
 * Inputs are passed via WorkManager Data:
 *   - KEY_TOOL_ID : the tool to invoke
 *   - KEY_API_KEY : user's PixelAPI key
 *   - KEY_PROMPT  : optional free-text prompt
 *   - KEY_IMAGE_PATH : optional input image (file path; the worker reads bytes)
 *   - KEY_EXTRA_VALUES_JSON : extra typed inputs as a JSON object string
 *   - KEY_EXTRA_IMAGES_PATHS_JSON : extra input images as a JSON object of key -> file path
 *
 * Outputs:
 *   - KEY_STATUS = "done" | "error"
 *   - KEY_OUTPUT_URL / KEY_RESULT_PATH / KEY_MIME_EXT / KEY_ERROR_MESSAGE
 *
 * The completed result file lives under `GenerationStore.cacheDir(ctx)` as
 * `<uuid>.<ext>`; GenerationStore records the path. The worker also posts a
 * "Your <Tool> is ready" notification with a tap-to-open deeplink.
 */
class GenerationWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val toolId = inputData.getString(KEY_TOOL_ID) ?: return errorResult("Missing tool_id")
        val apiKey = inputData.getString(KEY_API_KEY) ?: return errorResult("Missing api_key")
        val prompt = inputData.getString(KEY_PROMPT)
        val imagePath = inputData.getString(KEY_IMAGE_PATH)
        val extraJson = inputData.getString(KEY_EXTRA_VALUES_JSON)
        val extraImagesPathsJson = inputData.getString(KEY_EXTRA_IMAGES_PATHS_JSON)

        val tool = allTools().firstOrNull { it.id == toolId }
            ?: return errorResult("Unknown tool: $toolId")

        // Move the work into the foreground so it survives backgrounding.
        try {
            // Foreground promotion can throw, for example when the app is not allowed to start a
            // foreground service. In that case the work still runs as ordinary background work.
            setForeground(buildForegroundInfo(ctx, "Working on your ${tool.title}…"))
        } catch (t: Throwable) {
            // Going foreground is best effort; run anyway if it fails.
        }

        // A missing staged file quietly becomes null instead of failing the job.
        val imageBytes = imagePath?.let {
            val f = File(it)
            if (f.exists()) f.readBytes() else null
        }
        // Malformed or blank JSON gives an empty map rather than an error, so bad extras are
        // dropped silently.
        val extraValues: Map<String, String> = parseStringMap(extraJson)
        val extraImages: Map<String, ByteArray> = parseBytesMap(extraImagesPathsJson)

        return try {
            setProgress(workDataOf(KEY_STATUS_TEXT to "Sending to AI…", KEY_PHASE to "submitting"))
            val result = PixelApi.runTool(
                tool = tool,
                apiKey = apiKey,
                imageBytes = imageBytes,
                prompt = prompt,
                extraValues = extraValues,
                extraImages = extraImages,
                /**
                 * Progress callback from PixelApi. Surfaces backend health
                 * state (e.g. "Service recovering") as the status text.
                 */
                onProgress = { info ->
                    val safe: String = when {
                        // A message sent while the circuit is open gets a warning headline line. A
                        // blank headline falls back to "Service recovering".
                        info.circuitOpen && info.userMessage.isNotBlank() ->
                            "⚠ ${info.headline.ifBlank { "Service recovering" }}\n${info.userMessage}"
                        info.userMessage.isNotBlank() -> info.userMessage
                        // Example: estimatedWaitS = 12 shows "Working on it — expected ~12s". Zero
                        // or less falls through to the generic text.
                        info.estimatedWaitS > 0 -> "Working on it — expected ~${info.estimatedWaitS}s"
                        else -> "Processing on the server…"
                    }
                    runCatching {
                        // onProgress is a plain callback, so runBlocking bridges into the suspending
                        // setProgress. runCatching drops any failure, so a progress update can
                        // never abort the generation.
                        kotlinx.coroutines.runBlocking {
                            setProgress(workDataOf(KEY_STATUS_TEXT to safe, KEY_PHASE to "running"))
                        }
                    }
                },
            )

            setProgress(workDataOf(KEY_STATUS_TEXT to "Downloading result…", KEY_PHASE to "running"))
            val bytes = PixelApi.fetchOutput(result.outputUrl)

            val ext = run {
                // The extension is whatever follows the last dot of the URL. Anything longer than
                // 5 characters or empty becomes "bin". For example, ".../a.png" gives "png" and
                // ".../a" gives "bin". A query string after the extension pushes the length past 5
                // and also yields "bin".
                val raw = result.outputUrl.substringAfterLast('.', "")
                if (raw.isNotBlank() && raw.length <= 5) raw else "bin"
            }
            val doneDir = GenerationStore.cacheDir(ctx)
            // The file is named after this work's uuid, so a rerun of the same request overwrites
            // its own result and never touches another's.
            val out = File(doneDir, "$id.$ext")
            out.writeBytes(bytes)

            // The path is recorded only after the bytes are written, so a recorded path always
            // points at a complete file.
            GenerationStore.markDone(
                ctx = ctx,
                workUuid = id.toString(),
                outputUrl = result.outputUrl,
                resultPath = out.absolutePath,
                mimeExt = ext,
            )
            // The notification is posted after markDone, so tapping it opens a result that
            // GenerationStore already knows about.
            postCompletionNotification(ctx, tool.title, id.toString())

            // Clean up the staged input files.
            deleteStagedInputs(imagePath, extraImagesPathsJson)

            Result.success(
                workDataOf(
                    KEY_STATUS to "done",
                    KEY_OUTPUT_URL to result.outputUrl,
                    KEY_RESULT_PATH to out.absolutePath,
                    KEY_MIME_EXT to ext,
                )
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so WorkManager sees the stop. If it fell through, a
            // cancelled job would be recorded as an error and reported to telemetry.
            if (e is kotlinx.coroutines.CancellationException) throw e
            // A failed run is not retried, so its staged inputs are deleted here as on success; a
            // stopped run keeps them for its rerun.
            deleteStagedInputs(imagePath, extraImagesPathsJson)
            val rawMsg = e.message.orEmpty()
            val low = rawMsg.lowercase()
            // Friendly-language contract: the message that reaches the UI must
            // never read like a server-side stack trace. Known raw signatures
            // are coerced to a neutral line.
            val looksTechnical = rawMsg.startsWith("[") || rawMsg.startsWith("{") ||
                low.contains("expected url scheme") || low.contains("okhttp") ||
                low.contains("type\":\"missing\"") ||
                low.contains("field required") ||
                low.contains("nonetype") ||
                low.contains("traceback") || low.contains("attributeerror") ||
                low.contains("valueerror")
            // A blank message gets a generic line. Messages that look like raw server or library
            // output are replaced, so only plain-language text reaches GenerationStore and the UI.
            val msg = when {
                rawMsg.isBlank() -> "Something went wrong. Please try again."
                looksTechnical -> "Hit a snag — please try again."
                else -> rawMsg
            }
            // The error is stored before telemetry posts, so the UI state never depends on
            // telemetry succeeding.
            GenerationStore.markError(ctx, id.toString(), msg)
            // Report the failure to telemetry, classified by kind.
            val errKind = when {
                // Telemetry classification uses the raw lowercased message, not the friendly one.
                // The order matters: "timed out" is checked before "connect", so a "connect timed
                // out" counts as a timeout.
                e is PixelApi.UserInputRejected -> "input_rejected"
                low.contains("timed out") || low.contains("timeout") -> "timeout"
                low.contains("connect") -> "network_error"
                else -> "tool_failure"
            }
            Telemetry.post(
                ctx = ctx,
                type = errKind,
                toolId = toolId,
                throwable = e,
            )
            errorResult(msg)
        }
    }

    /**
     * Failure carries KEY_STATUS "error" plus the message, so observers read one shape whether the
     * failure came from validation or from execution.
     */
    private fun errorResult(message: String): Result =
        Result.failure(
            workDataOf(
                KEY_STATUS to "error",
                KEY_ERROR_MESSAGE to message,
            )
        )

    private fun deleteStagedInputs(imagePath: String?, extraImagesPathsJson: String?) {
        if (imagePath != null) runCatching { File(imagePath).delete() }
        // The staging files for extra pickers are in JSON mapping
        // key->path; recompute by parsing the original JSON in input data.
        if (extraImagesPathsJson != null) {
            // The staged extra images are deleted by re-reading the path JSON. extraImages
            // holds only bytes, not paths. Deletion errors are ignored.
            runCatching {
                parseStringMap(extraImagesPathsJson).values.forEach { p ->
                    File(p).delete()
                }
            }
        }
    }

    private fun parseStringMap(json: String?): Map<String, String> {
        if (json.isNullOrBlank()) return emptyMap()
        return runCatching {
            val o = org.json.JSONObject(json)
            // A non-string value is converted with optString, and a missing one becomes "".
            o.keys().asSequence().associateWith { k -> o.optString(k, "") }
        }.getOrDefault(emptyMap())
    }

    private fun parseBytesMap(json: String?): Map<String, ByteArray> {
        if (json.isNullOrBlank()) return emptyMap()
        return runCatching {
            val o = org.json.JSONObject(json)
            buildMap {
                for (k in o.keys()) {
                    val rawPath = o.optString(k, "")
                    // Entries with an empty path or a file that no longer exists are skipped, so
                    // the map holds only images that were actually read.
                    if (rawPath.isEmpty()) continue
                    val f = File(rawPath)
                    if (f.exists()) put(k, f.readBytes())
                }
            }
        }.getOrDefault(emptyMap())
    }

    private fun buildForegroundInfo(ctx: Context, text: String): ForegroundInfo {
        ensureChannel(ctx)
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID_PROGRESS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Lensora")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // On Q and later a foreground service type must be declared. It is given as data sync.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIF_ID_PROGRESS,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(NOTIF_ID_PROGRESS, notif)
        }
    }

    companion object {
        const val KEY_TOOL_ID = "tool_id"
        const val KEY_API_KEY = "api_key"
        const val KEY_PROMPT = "prompt"
        const val KEY_IMAGE_PATH = "image_path"
        const val KEY_EXTRA_VALUES_JSON = "extra_values_json"
        const val KEY_EXTRA_IMAGES_PATHS_JSON = "extra_images_paths_json"
        const val KEY_STATUS = "status"
        const val KEY_STATUS_TEXT = "status_text"
        const val KEY_PHASE = "phase"
        const val KEY_OUTPUT_URL = "output_url"
        const val KEY_RESULT_PATH = "result_path"
        const val KEY_MIME_EXT = "mime_ext"
        const val KEY_ERROR_MESSAGE = "error_message"

        const val NOTIF_ID_PROGRESS = 4257
        const val NOTIF_ID_DONE_BASE = 4272
        const val CHANNEL_ID_PROGRESS = "lensora_gen_progress"
        const val CHANNEL_ID_DONE = "lensora_gen_done"

        const val UNIQUE_PREFIX = "gen-"

        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // A channel is created only when it is absent, so repeated calls keep any importance
            // the user has changed.
            if (nm.getNotificationChannel(CHANNEL_ID_PROGRESS) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID_PROGRESS,
                        "Generation progress",
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply { description = "Background generation status" }
                )
            }
            if (nm.getNotificationChannel(CHANNEL_ID_DONE) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID_DONE,
                        "Result ready",
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ).apply { description = "Your AI result is ready to view" }
                )
            }
        }

        /** Post a "Your <Tool> is ready" notification with a tap-to-open deeplink. */
        fun postCompletionNotification(ctx: Context, toolTitle: String, workUuid: String) {
            ensureChannel(ctx)
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val intent = Intent(
                Intent.ACTION_VIEW,
                android.net.Uri.parse("lensora://result/$workUuid"),
                ctx,
                MainActivity::class.java,
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // The request code is the uuid hash, so each result gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras if the same uuid is posted again, and
            // FLAG_IMMUTABLE keeps other apps from changing the intent.
            val pi = PendingIntent.getActivity(
                ctx,
                workUuid.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notif = NotificationCompat.Builder(ctx, CHANNEL_ID_DONE)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Your $toolTitle is ready")
                .setContentText("Tap to view")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            // Notification id is NOTIF_ID_DONE_BASE plus the low 12 bits of the uuid hash, so ids
            // run from 4272 to 8367. That keeps them clear of NOTIF_ID_PROGRESS (4257). Two uuids
            // whose hashes share the low 12 bits reuse one id, and the later notification replaces
            // the earlier one.
            nm.notify(NOTIF_ID_DONE_BASE + (workUuid.hashCode() and 0xFFF), notif)
        }
    }
}
