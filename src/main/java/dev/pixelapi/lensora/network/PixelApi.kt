/*
 * Holds the app's backend client in one singleton: a shared OkHttp client that stamps identifying
 * headers on every request, suspend wrappers that move each backend call onto the IO dispatcher,
 * builders that turn a tool run into a multipart or a JSON POST, and the data and exception types
 * these calls hand back. Content-URI uploads flow from uriMetadata through prepareContentUriUpload
 * into a ContentUriUpload, whose streaming body buildMultipart attaches and whose size decides the
 * target host. ctxRef is the one piece of mutable shared state, written by bindContext. The
 * wedding helpers turn server JSON and error bodies into typed projects, assets and exceptions.
 */
package dev.pixelapi.lensora.network

import android.content.Context
import android.net.Uri
import android.util.Base64
import dev.pixelapi.lensora.tools.Tool
import dev.pixelapi.lensora.ui.screens.BoundingBox
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.source
import org.json.JSONArray
import org.json.JSONObject

object PixelApi {
    /** Cost of one Image Edit generation. */
    const val IMAGE_EDIT_CREDITS: Int = 10

    @Volatile
    internal var ctxRef: Context? = null

    /**
     * One client is shared by every call in this object, so connections are pooled. Connecting may
     * take 15 s, each read may wait 100 s, each write 60 s, and the whole call, body included, is
     * cut off at 110 s. The interceptor is an application interceptor, so it runs once per call.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            val original = chain.request()
            val request = original.newBuilder()
                .header("X-Client-Source", "lensora")
                .header("X-Client-Platform", "mobile-android")
                .header("User-Agent", "Lensora/${BuildIns.APP_VERSION_NAME} (${BuildIns.APP_VERSION_CODE})")
                // A caller-supplied Authorization header is normalized before sending.
                .apply {
                    // The header is rewritten only when the original request already carries
                    // Authorization. Requests without one are sent without one.
                    original.header("Authorization")?.let {
                        header("Authorization", authorizationHeaderValue(it))
                    }
                }
                .build()
            chain.proceed(request)
        })
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(100, TimeUnit.SECONDS)
        .callTimeout(110, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The helper takes the same values in a different positional order, so keep both in step when
     * adding or moving a parameter.
     */
    suspend fun reportContent(
        apiKey: String,
        requestId: String,
        toolId: String,
        generationId: String,
        contentUrl: String,
        reason: String,
        details: String,
    ): String = withContext(Dispatchers.IO) {
        reportContentRequest(requestId, toolId, reason, details, generationId, contentUrl, apiKey)
    }

    /**
     * Public entry for tool runs. The defaults let a caller pass only the inputs a given tool
     * uses. maxPollSeconds defaults to 900, that is 15 minutes. Unlike runToolOnce, this also
     * accepts a videoUpload.
     */
    suspend fun runTool(
        tool: Tool,
        apiKey: String,
        imageBytes: ByteArray? = null,
        prompt: String? = null,
        extraValues: Map<String, String> = emptyMap(),
        extraImages: Map<String, ByteArray> = emptyMap(),
        extraMultiImages: Map<String, List<ByteArray>> = emptyMap(),
        extraMedia: Map<String, ContentUriUpload> = emptyMap(),
        videoUpload: ContentUriUpload? = null,
        maxPollSeconds: Int = 900,
        onProgress: ((WaitInfo) -> Unit)? = null,
        onSubmitted: (suspend (String, String) -> Unit)? = null,
    ): ToolResponse = withContext(Dispatchers.IO) {
        runToolRequest(tool, apiKey, imageBytes, prompt, extraValues, extraImages, extraMultiImages, extraMedia, videoUpload, maxPollSeconds, onProgress, onSubmitted)
    }

    /**
     * Same inputs as runTool minus videoUpload, with no defaults except onSubmitted. The helper
     * receives apiKey first and maxPollSeconds last.
     */
    internal suspend fun runToolOnce(
        tool: Tool,
        apiKey: String,
        imageBytes: ByteArray?,
        prompt: String?,
        extraValues: Map<String, String>,
        extraImages: Map<String, ByteArray>,
        extraMultiImages: Map<String, List<ByteArray>>,
        extraMedia: Map<String, ContentUriUpload>,
        maxPollSeconds: Int,
        onProgress: ((WaitInfo) -> Unit)?,
        onSubmitted: (suspend (String, String) -> Unit)? = null,
    ): ToolResponse = withContext(Dispatchers.IO) {
        runToolOnceRequest(apiKey, tool, imageBytes, prompt, extraValues, extraImages, extraMultiImages, extraMedia, onProgress, onSubmitted, maxPollSeconds)
    }

    /**
     * The result is nullable, so callers must handle a null response as well as a ToolResponse.
     */
    suspend fun checkGeneration(apiKey: String, pollPath: String): ToolResponse? =
        withContext(Dispatchers.IO) {
            checkGenerationRequest(apiKey, pollPath)
        }

    /**
     * MediaTooLargeException is declared because ContentUriUpload.requestBody declares it. Parts
     * are added in a fixed order: primary image, prompt, tool default fields, caller values,
     * single extra images, media, then multi-image lists.
     */
    @Throws(MediaTooLargeException::class)
    internal fun buildMultipart(
        tool: Tool,
        apiKey: String,
        imageBytes: ByteArray?,
        prompt: String?,
        extraValues: Map<String, String>,
        extraImages: Map<String, ByteArray>,
        extraMultiImages: Map<String, List<ByteArray>> = emptyMap(),
        extraMedia: Map<String, ContentUriUpload> = emptyMap(),
    ): Request {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        // The primary image is attached when the tool needs or accepts one and it was given, as in
        // a JSON body.
        if ((tool.needsImage || tool.optionalImage) && imageBytes != null) {
            multipart.addFormDataPart(
                tool.imageFieldName, "input.jpg",
                imageBytes.toRequestBody("image/jpeg".toMediaType())
            )
        }
        if ((tool.needsPrompt || tool.optionalPrompt) && prompt != null) {
            multipart.addFormDataPart(tool.promptFieldName, prompt)
        }
        // A tool default field is sent only when the caller left that key absent or blank. With
        // extraFormFields {"mode":"fast"} and extraValues {"mode":""}, "fast" is sent and the
        // blank caller value is skipped on the next loop. With {"mode":"hq"}, only "hq" is sent.
        tool.extraFormFields.forEach { (k, v) -> if (extraValues[k].isNullOrBlank()) multipart.addFormDataPart(k, v) }
        extraValues.forEach { (k, v) ->
            if (v.isNotBlank()) multipart.addFormDataPart(k, v)
        }
        extraImages.forEach { (field, bytes) ->
            multipart.addFormDataPart(
                field, "${field}.jpg",
                bytes.toRequestBody("image/jpeg".toMediaType())
            )
        }
        extraMedia.forEach { (field, upload) ->
            multipart.addFormDataPart(field, upload.displayName, upload.requestBody())
        }
        // Each image in a list becomes its own part under the same field name, with 1-based file
        // names: field_1.jpg, field_2.jpg, and so on.
        extraMultiImages.forEach { (field, imgs) ->
            imgs.forEachIndexed { i, bytes ->
                multipart.addFormDataPart(
                    field, "${field}_${i + 1}.jpg",
                    bytes.toRequestBody("image/jpeg".toMediaType())
                )
            }
        }

        // Bodies of unknown size, or of 95 MB and more, go to the upload host;
        // everything else goes to the main API host.
        val totalFileBytes = (imageBytes?.size?.toLong() ?: 0L) +
            extraImages.values.sumOf { it.size.toLong() } +
            extraMultiImages.values.sumOf { lst -> lst.sumOf { it.size.toLong() } }
        // A media entry of unknown size, marked by a negative knownSizeBytes, adds 0 here and is
        // caught by the next check instead.
        val totalMediaBytes = extraMedia.values.sumOf { it.knownSizeBytes.coerceAtLeast(0L) }
        val mediaLengthUnknown = extraMedia.values.any { it.knownSizeBytes < 0L }
        // Host choice: any media of unknown length forces DIRECT_ORIGIN. Otherwise the byte totals
        // are compared with the limit, taken here as 95 MB. For example, 60 MB of images plus 40
        // MB of video keeps each total under the limit, but their 100 MB sum sends the request to
        // DIRECT_ORIGIN. Images and media adding up to 20 MB go to BASE_URL.
        val base = when {
            mediaLengthUnknown -> BuildIns.DIRECT_ORIGIN
            totalFileBytes >= BuildIns.CLOUDFLARE_UPLOAD_LIMIT_BYTES ||
                totalMediaBytes >= BuildIns.CLOUDFLARE_UPLOAD_LIMIT_BYTES ||
                totalFileBytes + totalMediaBytes >= BuildIns.CLOUDFLARE_UPLOAD_LIMIT_BYTES -> BuildIns.DIRECT_ORIGIN
            else -> BuildIns.BASE_URL
        }
        // The Bearer header set here then passes through the client's interceptor, which rewrites
        // any Authorization value before sending.
        return Request.Builder()
            .url(base + tool.endpoint)
            .header("Authorization", "Bearer $apiKey")
            .post(multipart.build())
            .build()
    }

    /**
     * Unlike buildMultipart, this takes no streamed media. Every image is inlined as base64 text,
     * and the request always goes to BASE_URL with no size-based host choice.
     */
    internal fun buildJson(
        tool: Tool,
        apiKey: String,
        imageBytes: ByteArray?,
        prompt: String?,
        extraValues: Map<String, String>,
        extraImages: Map<String, ByteArray>,
        extraMultiImages: Map<String, List<ByteArray>> = emptyMap(),
    ): Request {
        // Per-tool override: when the tool takes an optional image, the caller
        // attached one AND the tool declares an `imageUploadEndpoint`, send the
        // JSON body to that route instead of the default `endpoint`.
        val useImageUploadEndpoint = tool.optionalImage && tool.imageUploadEndpoint != null && imageBytes != null
        // The non-null assertion holds because useImageUploadEndpoint is true only when
        // imageUploadEndpoint is non-null.
        val path = if (useImageUploadEndpoint) tool.imageUploadEndpoint!! else tool.endpoint
        val body = JSONObject()
        if ((tool.needsImage || tool.optionalImage) && imageBytes != null) {
            // NO_WRAP keeps the base64 text on one line, with no newline characters inside the
            // JSON string.
            val b64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP)
            // rawBase64 tools get the bare base64 string; all others a data URL.
            val imageValue = if (tool.rawBase64) b64 else "data:image/jpeg;base64,$b64"
            body.put(tool.imageFieldName, imageValue)
        }
        if ((tool.needsPrompt || tool.optionalPrompt) && prompt != null) {
            body.put(tool.promptFieldName, prompt)
        }
        // Static tool extras only apply on the default route.
        if (!useImageUploadEndpoint) {
            // JSONObject.put replaces earlier values, so a caller value in extraValues with the
            // same key, put afterwards, overrides a static extra.
            tool.extraJsonFields.forEach { (k, v) -> body.put(k, v) }
        }
        // Coerce each value to its native JSON type (Int / Float / String);
        // motion-invitation keeps every value as a string.
        extraValues.forEach { (k, v) ->
            if (v.isBlank()) return@forEach
            if (tool.id == "motion-invitation") {
                body.put(k, v); return@forEach
            }
            // Examples of the coercion below: "12" becomes Int 12. "12.0" fails toIntOrNull but
            // parses as a float and is sent as 12.0. "1e3" is sent as 1000.0. "99999999999" is too
            // large for Int, so it goes out as a floating-point number. "abc" stays a string.
            val asInt = v.toIntOrNull()
            val asFloat = v.toFloatOrNull()
            when {
                asInt != null && !v.contains('.') -> body.put(k, asInt)
                asFloat != null -> body.put(k, asFloat.toDouble())
                else -> body.put(k, v)
            }
        }
        extraImages.forEach { (field, bytes) ->
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // Same rawBase64 rule as the primary image.
            body.put(field, if (tool.rawBase64) b64 else "data:image/jpeg;base64,$b64")
        }
        // Each multi-image field becomes one JSON array, one encoded image per element, in list
        // order.
        extraMultiImages.forEach { (field, imgs) ->
            val arr = JSONArray()
            imgs.forEach { bytes ->
                val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                arr.put(if (tool.rawBase64) b64 else "data:image/jpeg;base64,$b64")
            }
            body.put(field, arr)
        }
        return Request.Builder()
            .url(BuildIns.BASE_URL + path)
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
    }

    /**
     * Runs the config lookup on the IO dispatcher. durationSec is passed first to the helper.
     */
    suspend fun vfxConfig(apiKey: String, durationSec: Int): VfxConfig = withContext(Dispatchers.IO) {
        vfxConfigRequest(durationSec, apiKey)
    }

    /** Adds music to a generation using the given mode (YouTube link or uploaded bytes). */
    suspend fun addMusic(
        apiKey: String, generationId: String, mode: String,
        youtubeUrl: String?, startSec: Double, musicBytes: ByteArray?,
    ): String = withContext(Dispatchers.IO) {
        // A null youtubeUrl is passed on as an empty string, so the helper always receives a
        // non-null value.
        addMusicRequest(generationId, mode, youtubeUrl.orEmpty(), startSec, musicBytes, apiKey)
    }

    suspend fun fetchInvitationZip(apiKey: String, batchId: String): ByteArray = withContext(Dispatchers.IO) {
        fetchInvitationZipRequest(batchId, apiKey)
    }

    /** Downloads the bytes behind an output URL. */
    suspend fun fetchOutput(url: String): ByteArray = withContext(Dispatchers.IO) {
        fetchOutputRequest(url)
    }

    /**
     * Runs the entitlement lookup on the IO dispatcher and returns its Boolean.
     */
    suspend fun entitlement(apiKey: String): Boolean = withContext(Dispatchers.IO) {
        entitlementRequest(apiKey)
    }

    /**
     * isApiKeyExplicitlyRejected builds on this and treats only the Rejected result as a
     * rejection.
     */
    suspend fun validateApiKey(apiKey: String): ApiKeyValidationResult = withContext(Dispatchers.IO) {
        validateApiKeyRequest(apiKey)
    }

    /** True only when validation explicitly rejected this API key. */
    suspend fun isApiKeyExplicitlyRejected(apiKey: String): Boolean =
        validateApiKey(apiKey) == ApiKeyValidationResult.Rejected

    /** Sends a Google Play purchase to the backend and returns its verification result. */
    suspend fun verifyGooglePurchase(productId: String, purchaseToken: String): Boolean = withContext(Dispatchers.IO) {
        verifyGooglePurchaseRequest(productId, purchaseToken)
    }

    /** Keeps the application [Context] for later content-URI access. */
    fun bindContext(ctx: Context) {
        // The application Context outlives any screen, so later content-resolver use does not
        // depend on an Activity still existing.
        ctxRef = ctx.applicationContext
    }

    // ── Face AI ───────────────────────────────────────────────

    /** A single detected face with its bbox, crop box, base64 thumbnail and
     *  quality flags. */
    data class DetectedFace(
        val x: Int, val y: Int, val w: Int, val h: Int,
        val cropX1: Int, val cropY1: Int, val cropX2: Int, val cropY2: Int,
        val thumbB64: String,
        val suggestRestore: Boolean,
        val isGrayscale: Boolean,
        val blurScore: Float,
        val facePixelSize: Int,
    )

    /** Result of a face detection request. */
    data class FaceDetection(
        val count: Int,
        val imageWidth: Int,
        val imageHeight: Int,
        val faces: List<DetectedFace>,
    )

    /** Send a photo to the face-detect endpoint. */
    suspend fun detectFaces(apiKey: String, imageBytes: ByteArray): FaceDetection =
        withContext(Dispatchers.IO) {
            /**
             * A null detection result becomes an IOException, so callers get either a
             * FaceDetection or an exception, never null.
             */
            detectFacesRequest(imageBytes, apiKey) ?: throw IOException("Face detection failed")
        }

    // ── VFX BG compose ────────────────────────────────────────

    data class VfxComposePrepareState(
        val id: String,
        val matteUrl: String,
        val bgUrl: String,
        val matteW: Int,
        val matteH: Int,
        val bgW: Int,
        val bgH: Int,
        val suggestedBox: BoundingBox,
        val lightAngleDeg: Float,
        val lightConfidence: Float,
        val lightSource: String?,
    )

    /**
     * Prepare the BG-compose job and poll in background until the matte is
     * ready.
     */
    suspend fun vfxComposePrepareAndPoll(
        ctx: Context,
        fgUri: Uri,
        bgUri: Uri?,
        prompt: String,
        maxPollSeconds: Int = 900,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): VfxComposePrepareState = withContext(Dispatchers.IO) {
        /**
         * The helper takes onProgress before maxPollSeconds, the reverse of this signature's
         * order.
         */
        vfxComposePrepareAndPollRequest(ctx, fgUri, bgUri, prompt, onProgress, maxPollSeconds)
    }

    /**
     * The optional tuning values stay null when the caller does not set them, and are passed
     * through as null.
     */
    suspend fun vfxComposeFinalize(
        ctx: Context,
        prepareId: String,
        bbox: BoundingBox,
        subjectAngleDeg: Float,
        shadowOpacity: Int? = null,
        lightAngleDeg: Float? = null,
        toneMatchStrength: Float? = null,
    ): String = withContext(Dispatchers.IO) {
        vfxComposeFinalizeRequest(ctx, prepareId, bbox, subjectAngleDeg, shadowOpacity, lightAngleDeg, toneMatchStrength)
    }

    // ── End VFX BG compose ────────────────────────────────────

    /** One entry of the recent generations list. */
    data class RecentGen(
        val generationId: String,
        val type: String,
        val model: String,
        val prompt: String?,
        val outputUrl: String?,
        val createdAtIso: String,
        val expired: Boolean,
    )

    /**
     * limit defaults to 30 entries and is passed first to the helper.
     */
    suspend fun recentGenerations(apiKey: String, limit: Int = 30): List<RecentGen> =
        withContext(Dispatchers.IO) {
            recentGenerationsRequest(limit, apiKey)
        }

    data class Account(
        val email: String,
        val plan: String,
        val credits: Double,
        val name: String,
        val inTrial: Boolean = false,
        val trialCreditsLeft: Double = 0.0,
        val trialSecondsLeft: Long = 0L,
        val subscriptionStatus: String = "",
        val planExpiresAtIso: String = "",
    ) {
        /**
         * All three conditions must hold. Status "active" with plan "pro" is active. Status
         * "active" with plan "free", or status "cancelled" with any plan, is not.
         */
        val planActive: Boolean
            get() = subscriptionStatus == "active" && plan.isNotBlank() && plan != "free"

        /**
         * There are two ways to pass. Trial credits alone suffice while inTrial. Otherwise the
         * account needs an active plan, plan "internal", or trial seconds left, plus enough
         * regular credits. For example, inTrial with trialCreditsLeft 5 fails a cost of 10 on the
         * first branch. Plan "internal" with status "cancelled" and credits 20 then passes on the
         * second branch.
         */
        fun canGenerate(cost: Double = 1.0): Boolean =
            (inTrial && trialCreditsLeft >= cost) ||
                ((planActive || plan == "internal" || trialSecondsLeft > 0L) && credits >= cost)
    }

    /**
     * A null result means no Account was produced, so callers must handle it.
     */
    suspend fun account(apiKey: String): Account? = withContext(Dispatchers.IO) {
        accountRequest(apiKey)
    }

    /**
     * Returns the helper's Boolean unchanged. vfxReject below has the same shape.
     */
    suspend fun vfxApprove(apiKey: String, jobId: String): Boolean = withContext(Dispatchers.IO) {
        vfxApproveRequest(jobId, apiKey)
    }

    suspend fun vfxReject(apiKey: String, jobId: String): Boolean = withContext(Dispatchers.IO) {
        vfxRejectRequest(jobId, apiKey)
    }

    /**
     * Takes no API key, unlike most calls here.
     */
    suspend fun appVersion(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        appVersionRequest()
    }

    /** Sends a billing diagnostic event to the backend. */
    suspend fun billingDiag(event: String, extra: JSONObject) {
        // The helper's result is discarded, and this function returns Unit.
        withContext(Dispatchers.IO) {
            billingDiagRequest(extra, event)
        }
    }

    /** Turns a fetchable image URL into a data URL; other inputs, and failed fetches, return the trimmed input. */
    internal suspend fun imageInputForGpuEdit(imageUrl: String): String {
        // Surrounding whitespace is removed first, so the checks and the returned fallback use the
        // trimmed text.
        val value = imageUrl.trim()
        if (value.startsWith("data:image/", ignoreCase = true)) return value
        // Only absolute http(s) URLs and paths starting with "/" are fetched. Any other text is
        // returned as it is.
        if (!value.startsWith("http://", ignoreCase = true) && !value.startsWith("https://", ignoreCase = true) && !value.startsWith("/")) return value
        return try {
            val bytes = fetchOutput(value)
            val extension = value.substringBefore('?').substringAfterLast('.', "").lowercase()
            val type = when (extension) {
                "png" -> "image/png"
                "webp" -> "image/webp"
                "gif" -> "image/gif"
                "jpg", "jpeg" -> "image/jpeg"
                else -> "image/png"
            }
            "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (_: Throwable) {
            // Any failure during the fetch or encoding returns the trimmed input instead of
            // throwing.
            value
        }
    }

    /**
     * creditsUsed is 0 unless the producer sets it.
     */
    data class ImageEditResult(
        val outputUrl: String,
        val creditsUsed: Int = 0,
    )

    /**
     * onStatus receives status strings while the edit runs. maxPollSeconds defaults to 900.
     */
    suspend fun editImage(
        apiKey: String,
        imageUrl: String,
        prompt: String,
        maxPollSeconds: Int = 900,
        onStatus: ((status: String) -> Unit)? = null,
    ): ImageEditResult = withContext(Dispatchers.IO) { editImageRequest(onStatus, imageUrl, prompt, apiKey, maxPollSeconds) }

    data class WeddingCounts(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val cancelled: Int,
        val remaining: Int,
    )

    data class WeddingProject(
        val projectId: String,
        val name: String,
        val preset: String,
        val status: String,
        val counts: WeddingCounts,
        val progressPercent: Double,
        val deliveryUrl: String?,
        val manifestUrl: String?,
        val errorMessage: String?,
    ) {
        /**
         * Only these four statuses count as terminal. Any other status, including the "draft"
         * default set by weddingProjectFromJson, is treated as still in progress.
         */
        val terminal: Boolean
            get() = status in setOf("completed", "completed_with_errors", "cancelled", "failed")
    }

    data class WeddingAsset(
        val assetId: String,
        val clientAssetId: String,
        val filename: String,
        val status: String,
        val outputUrl: String?,
        val errorMessage: String?,
    )

    class SessionExpired : RuntimeException("Session expired — please sign in again.")
    /**
     * weddingError always builds this with the default 3 seconds.
     */
    class WeddingRateLimited(val retryAfterSeconds: Int = 3) :
        RuntimeException("Upload traffic is being paced safely.")

    /**
     * A blank userMessage falls back to a built message, for example model "m1" with retryAfterS
     * 30 gives "m1 is briefly recovering. Try again in 30s."
     */
    class CapabilityCircuitOpen(
        val model: String,
        val retryAfterS: Int,
        val userMessage: String,
    ) : RuntimeException(
        if (userMessage.isNotBlank()) userMessage
        else "$model is briefly recovering. Try again in ${retryAfterS}s."
    )

    class TerminalJobFailure(message: String) : RuntimeException(message)

    /**
     * retryAfterMs is in milliseconds, while CapabilityCircuitOpen and WeddingRateLimited count
     * seconds.
     */
    class TransientToolError(
        val friendlyMessage: String,
        val retryAfterMs: Long,
    ) : RuntimeException(friendlyMessage)

    class UserInputRejected(message: String) : RuntimeException(message)

    /**
     * engines defaults to an empty list.
     */
    data class VfxConfig(
        val resolutions: List<String>,
        val minSeconds: Int,
        val maxSeconds: Int,
        val costPerRes: Map<String, Int>,
        val engines: List<VfxEngine> = emptyList(),
    )

    data class VfxEngine(
        val id: String,
        val label: String,
        val available: Boolean,
    )

    /**
     * optionalString returns null for a JSON null, a missing key, a blank value or the literal
     * text "null". A missing counts object yields all-zero counts. Missing name, preset and status
     * take the defaults shown.
     */
    internal fun weddingProjectFromJson(j: JSONObject): WeddingProject {
        fun optionalString(key: String): String? =
            if (j.isNull(key)) null else j.optString(key).takeIf { it.isNotBlank() && it != "null" }

        val counts = j.optJSONObject("counts") ?: JSONObject()
        return WeddingProject(
            projectId = j.optString("project_id"),
            name = j.optString("name", "Wedding project"),
            preset = j.optString("preset", "natural_warm"),
            status = j.optString("status", "draft"),
            counts = WeddingCounts(
                total = counts.optInt("total"),
                completed = counts.optInt("completed"),
                failed = counts.optInt("failed"),
                cancelled = counts.optInt("cancelled"),
                remaining = counts.optInt("remaining"),
            ),
            progressPercent = j.optDouble("progress_percent", 0.0),
            deliveryUrl = optionalString("delivery_url"),
            manifestUrl = optionalString("manifest_url"),
            errorMessage = optionalString("error_message"),
        )
    }

    /**
     * Same optionalString rule as weddingProjectFromJson. Filename defaults to "photo.jpg" and
     * status to "uploaded".
     */
    internal fun weddingAssetFromJson(j: JSONObject): WeddingAsset {
        fun optionalString(key: String): String? =
            if (j.isNull(key)) null else j.optString(key).takeIf { it.isNotBlank() && it != "null" }

        return WeddingAsset(
            assetId = j.optString("asset_id"),
            clientAssetId = j.optString("client_asset_id"),
            filename = j.optString("filename", "photo.jpg"),
            status = j.optString("status", "uploaded"),
            outputUrl = optionalString("output_url"),
            errorMessage = optionalString("error_message"),
        )
    }

    /**
     * 401 and 429 map to their own exceptions before the body is read. Otherwise a "detail" object
     * yields its "message", or "error" when the message is blank. A "detail" string is used as it
     * is. {"detail":{"message":"","error":"quota"}} gives "quota". A non-JSON body, or one without
     * detail, falls back to "Wedding project request failed (500)." for code 500.
     */
    internal fun weddingError(code: Int, body: String): RuntimeException {
        if (code == 401) return SessionExpired()
        if (code == 429) return WeddingRateLimited()
        val message = try {
            val detail = JSONObject(body).opt("detail")
            when (detail) {
                is JSONObject -> detail.optString("message").ifBlank { detail.optString("error") }
                else -> detail?.toString().orEmpty()
            }
        } catch (_: Throwable) {
            null
        }.orEmpty().ifBlank { "Wedding project request failed ($code)." }
        return RuntimeException(message)
    }

    /**
     * idempotencyKey is passed through with the name and preset.
     */
    suspend fun createWeddingProject(
        apiKey: String,
        name: String,
        preset: String,
        idempotencyKey: String,
    ): WeddingProject = withContext(Dispatchers.IO) { createWeddingProjectRequest(name, preset, idempotencyKey, apiKey) }

    /**
     * The URI is not read here. Its stream is opened only through requestBody, and appContext is
     * the application Context supplied by prepareContentUriUpload.
     */
    class ContentUriUpload(
        private val appContext: Context,
        val uri: Uri,
        val displayName: String,
        val mimeType: String,
        val knownSizeBytes: Long,
        val maxBytes: Long,
    ) {
        /**
         * Each call makes a new StreamingRequestBody. A negative knownSizeBytes is passed as is.
         * The lambda opens the stream from the content resolver, and a null stream becomes an
         * IOException with a user-facing message.
         */
        @Throws(MediaTooLargeException::class)
        internal fun requestBody(): RequestBody = StreamingRequestBody(
            mimeType.toMediaTypeOrNull(),
            knownSizeBytes,
            maxBytes,
            {
                appContext.contentResolver.openInputStream(uri)?.source()
                    ?: throw IOException("The selected video is no longer available.")
            },
        )
    }

    /**
     * The MB figure uses integer division by 1,048,576. 209,715,200 bytes shows as "200 MB", while
     * 150,000,000 bytes shows as "143 MB".
     */
    class MediaTooLargeException(val maxBytes: Long) : IOException(
        "Selected video exceeds ${maxBytes / (1024 * 1024)} MB. Please trim it and try again.",
    )

    /**
     * Returns the display name and size, with -1 meaning the size is unknown. A missing name
     * column or null name keeps fallbackName.
     */
    internal fun uriMetadata(
        ctx: Context,
        uri: Uri,
        fallbackName: String = "photo.jpg",
    ): Pair<String, Long> {
        var name = fallbackName
        var size = -1L
        val projection = arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE)
        ctx.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                if (nameIndex >= 0) name = cursor.getString(nameIndex) ?: name
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
            }
        }
        /**
         * When the query gives no size, the asset file descriptor length is tried. Any exception,
         * or no descriptor, leaves -1.
         */
        if (size < 0) {
            size = runCatching {
                ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
            }.getOrDefault(-1L)
        }
        return name to size
    }

    /**
     * An unknown size, -1, skips the limit check here. maxBytes is still stored in the upload.
     * With the Long.MAX_VALUE default, the check can never throw.
     */
    fun prepareContentUriUpload(
        ctx: Context,
        uri: Uri,
        maxBytes: Long = Long.MAX_VALUE,
        fallbackName: String = "input.mp4",
        fallbackMimeType: String = "video/mp4",
    ): ContentUriUpload {
        val (rawName, size) = uriMetadata(ctx, uri, fallbackName)
        if (size >= 0 && size > maxBytes) throw MediaTooLargeException(maxBytes)
        // Path parts are cut off and the name is capped at 160 characters. "DCIM/Camera/clip.mp4"
        // gives "clip.mp4", and a blank result gives fallbackName.
        val name = rawName.substringAfterLast('/').substringAfterLast('\\').take(160).ifBlank { fallbackName }
        // A resolver type without a '/' is ignored, just like a null type, and fallbackMimeType is
        // used.
        val mime = ctx.contentResolver.getType(uri)?.takeIf { it.contains('/') } ?: fallbackMimeType
        return ContentUriUpload(ctx.applicationContext, uri, name, mime, size, maxBytes)
    }

    /**
     * role defaults to "source". onProgress receives bytes done and the total.
     */
    suspend fun uploadWeddingAsset(
        ctx: Context,
        apiKey: String,
        projectId: String,
        uri: Uri,
        clientAssetId: String,
        sortOrder: Int,
        role: String = "source",
        onProgress: ((bytesDone: Long, total: Long) -> Unit)? = null,
    ): WeddingAsset = withContext(Dispatchers.IO) {
        uploadWeddingAssetRequest(ctx, uri, clientAssetId, sortOrder, role, projectId, apiKey, onProgress)
    }

    /**
     * Shared by the start, cancel and retry calls below. jsonBody defaults to an empty JSON
     * object.
     */
    private suspend fun weddingProjectAction(apiKey: String, projectId: String, action: String, jsonBody: String = "{}"): WeddingProject = withContext(Dispatchers.IO) {
        weddingProjectActionRequest(projectId, action, apiKey, jsonBody)
    }

    suspend fun startWeddingProject(apiKey: String, projectId: String) = weddingProjectAction(apiKey, projectId, "start")
    suspend fun cancelWeddingProject(apiKey: String, projectId: String) = weddingProjectAction(apiKey, projectId, "cancel")
    /**
     * Retry sends asset_ids as JSON null rather than a list.
     */
    suspend fun retryWeddingProject(apiKey: String, projectId: String) = weddingProjectAction(apiKey, projectId, "retry", "{\"asset_ids\":null}")

    suspend fun weddingProject(apiKey: String, projectId: String): WeddingProject = withContext(Dispatchers.IO) {
        weddingProjectRequest(projectId, apiKey)
    }

    /**
     * A null result means no latest project was returned.
     */
    suspend fun latestWeddingProject(apiKey: String): WeddingProject? = withContext(Dispatchers.IO) {
        latestWeddingProjectRequest(apiKey)
    }

    /**
     * Runs on the IO dispatcher and returns the helper's list of failed assets.
     */
    suspend fun failedWeddingAssets(apiKey: String, projectId: String): List<WeddingAsset> = withContext(Dispatchers.IO) {
        failedWeddingAssetsRequest(projectId, apiKey)
    }

}
