package dev.pixelapi.lensora.network

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dev.pixelapi.lensora.tools.Tool
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Process-wide owner of in-flight generations, decoupled from any composable's
 * lifetime. A submit() enqueues a network-gated WorkManager job, while a
 * supervisor coroutine observes that job's WorkInfo and republishes it into a
 * long-lived [Handle].
 */
object GenerationManager {

    /**
     * Read and incremented without synchronization, so concurrent submit() calls may not get
     * distinct ids.
     */
    private var nextId = 0L

    /**
     * SupervisorJob keeps one failing observer from cancelling the observers of other tools.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One live handle per tool; re-submitting a tool replaces its predecessor. */
    private val active = ConcurrentHashMap<String, Handle>()

    /** The currently active handle for a tool, if any (at most one per tool). */
    fun currentFor(toolId: String): Handle? = active[toolId]

    fun submit(
        ctx: Context,
        tool: Tool,
        apiKey: String,
        imageBytes: ByteArray? = null,
        prompt: String? = null,
        extraValues: Map<String, String> = emptyMap(),
        extraImages: Map<String, ByteArray> = emptyMap(),
    ): Handle {
        val appCtx = ctx.applicationContext
        val wm = WorkManager.getInstance(appCtx)

        // Persist uploaded bytes to cache files so they stay within Data's
        // 10 KB limit (we pass paths, not bytes).
        val primaryImagePath = imageBytes?.let { writeTempUpload(appCtx, "primary", it) }
        // Maps each extra-image key to its cache-file path, e.g. {"mask":
        // "/.../gen_uploads/mask_123.bin"}.
        val extraImagesJson = if (extraImages.isEmpty()) null else {
            val map = JSONObject()
            extraImages.forEach { (key, bytes) ->
                map.put(key, writeTempUpload(appCtx, key, bytes))
            }
            map.toString()
        }
        val extraValuesJson = if (extraValues.isEmpty()) null else {
            val map = JSONObject()
            extraValues.forEach { (key, value) -> map.put(key, value) }
            map.toString()
        }

        val inputMap: Map<String, Any?> = mapOf(
            KEY_TOOL_ID to tool.id,
            KEY_API_KEY to apiKey,
            KEY_PROMPT to prompt,
            KEY_IMAGE_PATH to primaryImagePath,
            KEY_EXTRA_VALUES_JSON to extraValuesJson,
            KEY_EXTRA_IMAGES_PATHS_JSON to extraImagesJson,
        )
        val builder = Data.Builder()
        for ((key, value) in inputMap) {
            // Null values are put as well, so absent prompt, image or JSON fields reach the worker
            // as missing keys.
            builder.put(key, value)
        }
        val input = builder.build()

        val request = OneTimeWorkRequestBuilder<GenerationWorker>()
            .setInputData(input)
            .setConstraints(
                Constraints.Builder()
                    // Queue while offline; run once connected.
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // REPLACE: a new submit for the same tool supersedes the previous run.
        wm.enqueueUniqueWork("${GenerationWorker.UNIQUE_PREFIX}${tool.id}", ExistingWorkPolicy.REPLACE, request)

        // Record the running generation in the store.
        GenerationStore.putRunning(appCtx, request.id.toString(), tool.id, prompt)

        val handle = Handle(
            id = ++nextId,
            toolId = tool.id,
            workUuid = request.id,
            _state = MutableStateFlow(JobState.Submitting),
        )
        // One live handle per tool: stop the predecessor's observer and
        // replace it.
        active.remove(tool.id)?.observer?.cancel()
        active[tool.id] = handle
        // The observer is launched after the handle is in the map, so any state it publishes
        // belongs to a handle that currentFor() can already return.
        handle.observer = scope.launch { observeWork(appCtx, handle) }
        return handle
    }

    /** Republishes every WorkInfo update of the handle's run into the handle. */
    private suspend fun observeWork(appCtx: Context, handle: Handle) {
        val wm = WorkManager.getInstance(appCtx)
        wm.getWorkInfoByIdFlow(handle.workUuid).collect { info ->
            if (info == null) return@collect
            when (info.state) {
                WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> {
                    // ENQUEUED and BLOCKED both map to Running so the UI shows a waiting state
                    // rather than Submitting.
                    handle.set(JobState.Running("Queued…"))
                }
                WorkInfo.State.RUNNING -> {
                    handle.set(
                        JobState.Running(info.progress.getString(KEY_STATUS_TEXT) ?: "Working on it…")
                    )
                }
                WorkInfo.State.SUCCEEDED -> {
                    val url = info.outputData.getString(KEY_OUTPUT_URL)
                    val path = info.outputData.getString(KEY_RESULT_PATH)
                    // Defaults to "bin" when the worker reports no extension.
                    val ext = info.outputData.getString(KEY_MIME_EXT) ?: "bin"
                    val bytes = path?.let { runCatching { File(it).readBytes() }.getOrNull() }
                    // Success needs both the URL and readable result bytes; a missing path or a
                    // failed read both end in Error.
                    if (url != null && bytes != null) {
                        handle.set(
                            JobState.Done(
                                generationId = url.substringAfterLast('/'),
                                outputUrl = url,
                                bytes = bytes,
                                mimeExt = ext,
                            )
                        )
                    } else {
                        handle.set(
                            JobState.Error("Could not load result.", "missing_output_path_or_bytes", null)
                        )
                    }
                }
                WorkInfo.State.FAILED -> {
                    val message = info.outputData.getString(KEY_ERROR_MESSAGE) ?: "Something went wrong."
                    // The same text goes to both the user message and the telemetry field.
                    handle.set(JobState.Error(message, message, null))
                }
                // A cancelled run is left at its last published state; REPLACE cancels the
                // predecessor, whose observer has already been cancelled too.
                WorkInfo.State.CANCELLED -> Unit
            }
        }
    }

    private fun writeTempUpload(ctx: Context, name: String, bytes: ByteArray): String {
        val dir = File(ctx.cacheDir, "gen_uploads")
        dir.mkdirs()
        // The nanoTime suffix keeps repeated uploads under the same name from overwriting each
        // other; files are not deleted here.
        val file = File(dir, "${name}_${System.nanoTime()}.bin")
        file.writeBytes(bytes)
        return file.absolutePath
    }

    /** Per-run handle exposing the observed state of one WorkManager run. */
    class Handle(
        val id: Long,
        val toolId: String,
        /** The WorkManager run whose state this handle exposes. */
        val workUuid: UUID,
        private val _state: MutableStateFlow<JobState>,
        // Observer coroutine, set in submit() right after registration.
        internal var observer: Job? = null,
    ) {
        val state: StateFlow<JobState> get() = _state.asStateFlow()
        val current: JobState get() = _state.value

        /** The UI has seen the terminal state: drop it from the active map. */
        fun acknowledge() {
            evict(this)
        }

        internal fun set(s: JobState) { _state.value = s }
    }

    private fun evict(h: Handle) {
        // Two-argument remove only evicts if this exact handle is still mapped, so acknowledging a
        // superseded handle never drops the newer handle for the same tool.
        active.remove(h.toolId, h)
    }

    /** Output-data keys written by GenerationWorker. */
    private const val KEY_OUTPUT_URL = "output_url"
    private const val KEY_RESULT_PATH = "result_path"
    private const val KEY_MIME_EXT = "mime_ext"
    private const val KEY_ERROR_MESSAGE = "error_message"
    private const val KEY_STATUS_TEXT = "status_text"

    /** Input-data keys for submit(). */
    private const val KEY_TOOL_ID = "tool_id"
    private const val KEY_API_KEY = "api_key"
    private const val KEY_PROMPT = "prompt"
    private const val KEY_IMAGE_PATH = "image_path"
    private const val KEY_EXTRA_VALUES_JSON = "extra_values_json"
    private const val KEY_EXTRA_IMAGES_PATHS_JSON = "extra_images_paths_json"

    sealed class JobState {

        /** Done results are equal when they refer to the same generation. */
        data class Done(
            val generationId: String,
            val outputUrl: String,
            val bytes: ByteArray,
            val mimeExt: String,
        ) : JobState() {
            /**
             * Equality and hash use only generationId, so two Done values with different bytes or
             * URL compare equal; a StateFlow holding one Done will not re-emit another Done for
             * the same generation.
             */
            override fun equals(other: Any?): Boolean =
                other is Done && other.generationId == generationId

            override fun hashCode(): Int = generationId.hashCode()
        }

        data class Error(
            val userMessage: String,
            val rawForTelemetry: String?,
            val throwable: Throwable?,
        ) : JobState()

        data class Running(
            val statusText: String,
            val waitInfo: WaitInfo? = null,
        ) : JobState()

        object Submitting : JobState()
    }
}
