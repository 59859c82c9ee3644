/*
 * Stand-in for the service's backend, used by the tests and the start command: no AI model or
 * payment provider can be had here. An in-memory HTTP server on 127.0.0.1 serving the endpoints the
 * app calls with the fields its network code sends and reads. Accounts and
 * credits are real state; as the plain stand-in of a model, an image tool's output is its input image
 * re-encoded, a video tool's its uploaded video, a tool without media a file made from its request.
 * Purchase verification always answers not ok: only a test's own setPro() makes an account pro.
 */
package dev.pixelapi.lensora.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer : AutoCloseable {
    class Account(
        val apiKey: String,
        var email: String,
        var credits: Double,
        var plan: String,
        var pro: Boolean,
        var name: String?,
    ) {
        val planExpiresAt: Instant = Instant.now().plus(30, ChronoUnit.DAYS)
    }

    /** A request the server only records: its key (if any), headers (lower-case names) and JSON body. */
    class Posted(val apiKey: String?, val headers: Map<String, String>, val body: JSONObject)

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    lateinit var baseUrl: String
        private set

    // Settings a test or the start command may change.
    @Volatile var latestVersionCode = 0
    @Volatile var forceMinVersionCode = 0
    @Volatile var latestVersionName = ""
    @Volatile var releaseNotes = ""
    /** The poll on which a generation is done (earlier polls report queued/processing). */
    @Volatile var pollsToFinish = 2
    /** Credits per tool slug (the live pricing serves it; submits charge it). VFX edits are priced per second in [vfxRates]. */
    val prices: MutableMap<String, Double> = ConcurrentHashMap(DEFAULT_PRICES)
    val vfxRates: MutableMap<String, Int> = ConcurrentHashMap(mapOf("480p" to 4, "720p" to 6, "1080p" to 9, "4k" to 18))

    // Recorded traffic.
    val requests: MutableList<String> = CopyOnWriteArrayList()
    val telemetry: MutableList<Posted> = CopyOnWriteArrayList()
    val contentReports: MutableList<Posted> = CopyOnWriteArrayList()
    val billingDiags: MutableList<Posted> = CopyOnWriteArrayList()
    val purchaseVerifications: MutableList<Posted> = CopyOnWriteArrayList()

    // State, guarded by [lock]; the other files of this package reach it.
    internal val lock = Any()
    internal val accounts = LinkedHashMap<String, Account>()
    internal val outputs = HashMap<String, Output>()
    internal val generations = LinkedHashMap<String, Generation>()
    internal val batches = HashMap<String, Batch>()
    internal val composeJobs = HashMap<String, ComposeJob>()
    internal val projects = LinkedHashMap<String, Project>()
    internal val endings = ArrayDeque<Ending>()
    private val injected = ArrayList<Injection>()
    private var seq = 0
    private var reportSeq = 0L
    private val random = SecureRandom()

    fun start(): StubServer {
        System.setProperty("java.awt.headless", "true")
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.executor = threads
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        http = server
        pool = threads
        baseUrl = "http://127.0.0.1:${server.address.port}"
        return this
    }

    override fun close() {
        http?.stop(0)
        pool?.shutdownNow()
    }

    /** Registers an account and returns its new API key. */
    fun registerAccount(
        email: String = "tester@example.com",
        credits: Double = 500.0,
        plan: String = "free",
        pro: Boolean = false,
        name: String? = null,
    ): String = synchronized(lock) {
        val key = "lsk_" + ByteArray(12).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        accounts[key] = Account(key, email, credits, plan, pro, name)
        key
    }

    fun setPro(apiKey: String, pro: Boolean) = synchronized(lock) { accountOf(apiKey).pro = pro }

    fun setCredits(apiKey: String, credits: Double) = synchronized(lock) { accountOf(apiKey).credits = credits }

    fun credits(apiKey: String): Double = synchronized(lock) { accountOf(apiKey).credits }

    /** Forgets a key, so every authenticated call with it answers 401. */
    fun revokeKey(apiKey: String) = synchronized(lock) { accounts.remove(apiKey); Unit }

    /** The next [times] requests whose path starts with [pathPrefix] get this answer instead. */
    fun failNext(pathPrefix: String, code: Int, body: String = "{}", times: Int = 1, headers: Map<String, String> = emptyMap()) =
        synchronized(lock) { injected += Injection(pathPrefix, code, body, headers, times) }

    /** The next generation created ends with [status] (e.g. failed, blocked) instead of an output. */
    fun endNextGeneration(status: String, friendlyMessage: String? = null, transient: Boolean = false) =
        synchronized(lock) { endings.addLast(Ending(status, friendlyMessage, transient)) }

    private fun accountOf(apiKey: String) = accounts[apiKey] ?: error("No account for key $apiKey")

    private class Injection(val prefix: String, val code: Int, val body: String, val headers: Map<String, String>, var left: Int)

    private fun handle(ex: HttpExchange) {
        val res = try {
            val req = Req(ex)
            requests += "${req.method} ${req.path}"
            synchronized(lock) {
                injected.firstOrNull { it.left > 0 && req.path.startsWith(it.prefix) }?.let {
                    it.left--
                    Res(it.code, it.body.toByteArray(), "application/json", it.headers)
                } ?: route(req)
            }
        } catch (e: HttpError) {
            errorRes(e)
        } catch (e: Exception) {
            errorRes(HttpError(500, "Stand-in server error: $e"))
        }
        ex.responseHeaders.add("Content-Type", res.type)
        res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(res.code, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        ex.responseBody.use { it.write(res.body) }
    }

    private fun errorRes(e: HttpError) = json((e.extra ?: JSONObject()).put("detail", e.detail), e.code)

    internal fun nextId(prefix: String) = "${prefix}_${++seq}"

    internal fun url(outputName: String) = "$baseUrl/outputs/$outputName"

    internal fun auth(r: Req): Account =
        r.bearer?.let { accounts[it] } ?: throw HttpError(401, "Invalid or expired API key.")

    internal fun charge(a: Account, cost: Double) {
        if (a.credits < cost) throw HttpError(402, "Not enough credits: this needs ${fmt(cost)}, you have ${fmt(a.credits)}.")
        a.credits -= cost
    }

    private fun route(r: Req): Res {
        fun on(spec: String): List<String>? {
            val (method, pattern) = spec.split(' ')
            val want = pattern.trim('/').split('/')
            val got = r.path.trim('/').split('/')
            if (method != r.method || want.size != got.size) return null
            val caps = ArrayList<String>()
            for (i in want.indices) {
                if (want[i] == "*") caps += got[i] else if (want[i] != got[i]) return null
            }
            return caps
        }
        on("GET /outputs/*")?.let { (name) ->
            val out = outputs[name] ?: throw HttpError(404, "No such output.")
            return Res(200, out.bytes, out.type)
        }
        on("GET /v1/pricing/live")?.let {
            return json(obj("tools" to JSONObject().apply { prices.forEach { (k, v) -> put(k, obj("credits" to v)) } }))
        }
        on("GET /v1/app/version")?.let {
            return json(obj(
                "latest_version_code" to latestVersionCode, "force_min_version_code" to forceMinVersionCode,
                "latest_version_name" to latestVersionName, "release_notes" to releaseNotes,
            ))
        }
        on("POST /v1/telemetry/event")?.let { telemetry += posted(r, null); return json(obj("ok" to true)) }
        on("POST /v1/lensora/billing-diag")?.let {
            // The key is optional here; an unknown one is still refused.
            val key = r.bearer?.let { auth(r).apiKey }
            billingDiags += posted(r, key)
            return json(obj("ok" to true))
        }
        // Everything below is authenticated.
        val a = auth(r)
        on("GET /v1/account")?.let {
            return json(obj(
                "email" to a.email, "plan" to a.plan, "credits_remaining" to a.credits, "name" to a.name,
                "in_trial" to false, "trial_credits_left" to 0, "trial_seconds_left" to 0,
                "subscription_status" to if (a.plan == "free") "none" else "active",
                "plan_expires_at" to if (a.plan == "free") null else a.planExpiresAt.toString(),
            ))
        }
        on("GET /v1/account/balance")?.let { return json(obj("credits_remaining" to a.credits, "plan" to a.plan)) }
        on("GET /v1/account/usage")?.let {
            val limit = r.query["limit"]?.toIntOrNull() ?: 30
            val usage = generations.values.filter { it.account === a && it.listed }.sortedByDescending { it.seq }.take(limit)
            return json(obj("usage" to JSONArray(usage.map {
                obj(
                    "generation_id" to it.id, "type" to it.type, "model" to it.model, "prompt" to it.prompt,
                    "output_url" to it.outputUrl, "created_at" to it.createdAt.toString(), "expired" to false,
                )
            })))
        }
        on("GET /v1/entitlement")?.let { return json(obj("pro" to a.pro)) }
        on("POST /v1/entitlement/google/verify")?.let {
            purchaseVerifications += posted(r, a.apiKey)
            return json(obj("ok" to false))
        }
        on("POST /v1/feedback/content-report")?.let {
            val p = posted(r, a.apiKey)
            if (p.body.optString("reason").isBlank()) bad("Choose a reason for the report.")
            contentReports += p
            return json(obj("status" to "received", "report_id" to ++reportSeq))
        }
        routeJobs(r, a, ::on)?.let { return it }
        routeWedding(r, a, ::on)?.let { return it }
        throw HttpError(404, "Not found.")
    }

    private fun posted(r: Req, key: String?) = Posted(key, r.headers, r.json())

    companion object {
        val DEFAULT_PRICES = mapOf(
            "motion-invitation" to 40.0, "wedding-batch-studio" to 1.0, "memorial-video" to 30.0, "portrait" to 10.0,
            "photo-restore" to 5.0, "remove-background" to 2.0, "auto-reel" to 20.0, "homestudio-redesign" to 6.0,
            "homestudio-cleanup" to 4.0, "upscale" to 4.0, "restore-face" to 4.0, "virtual-tryon" to 8.0,
            "outfit-tryon" to 12.0, "catalogue-clean" to 4.0, "replace-background" to 5.0, "remove-text" to 3.0,
            "change-attire" to 8.0, "saree-tryon" to 8.0, "video-upscale" to 25.0, "image-edit" to 10.0,
            "vfx-compose" to 8.0,
        )
    }
}

internal class Output(val bytes: ByteArray, val type: String)

internal class HttpError(val code: Int, val detail: String, val extra: JSONObject? = null) : Exception(detail)

internal class Res(val code: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

internal class Part(val name: String, val filename: String?, val bytes: ByteArray)

/** One request, read whole before the server's lock is taken. */
internal class Req(ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val headers: Map<String, String> = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
    val body: ByteArray = ex.requestBody.use { it.readBytes() }
    val bearer: String? = headers["authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    fun json(): JSONObject = try {
        JSONObject(String(body, Charsets.UTF_8))
    } catch (e: Exception) {
        bad("The request body is not valid JSON.")
    }

    val parts: List<Part> by lazy {
        val boundary = headers["content-type"]?.toMediaTypeOrNull()?.parameter("boundary")
            ?: bad("Expected a multipart/form-data body.")
        val out = ArrayList<Part>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val p = reader.nextPart() ?: break
                val disposition = p.headers["Content-Disposition"].orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val filename = Regex("\\bfilename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                out += Part(name, filename, p.body.readByteArray())
            }
        }
        out
    }

    /** Form fields and files of a JSON or multipart body under one view. */
    fun input(): Input = if (headers["content-type"].orEmpty().startsWith("multipart/")) Input(null, parts) else Input(json(), emptyList())
}

internal class Input(private val json: JSONObject?, private val parts: List<Part>) {
    fun text(k: String): String? = if (json != null) {
        json.opt(k)?.takeIf { it != JSONObject.NULL }?.toString()
    } else {
        parts.firstOrNull { it.name == k && it.filename == null }?.bytes?.toString(Charsets.UTF_8)
    }

    /** Files under [k]: multipart file parts, or JSON data URLs / bare base64 (one or an array). */
    fun files(k: String): List<ByteArray> {
        if (json == null) return parts.filter { it.name == k && it.filename != null }.map { it.bytes }
        return when (val v = json.opt(k)) {
            is String -> listOfNotNull(base64Payload(v))
            is JSONArray -> (0 until v.length()).mapNotNull { base64Payload(v.optString(it)) }
            else -> emptyList()
        }
    }

    fun file(k: String): ByteArray? = files(k).firstOrNull()

    fun filename(k: String): String? = parts.firstOrNull { it.name == k && it.filename != null }?.filename
}

internal fun base64Payload(v: String): ByteArray? =
    runCatching { java.util.Base64.getMimeDecoder().decode(if (v.startsWith("data:")) v.substringAfter(',') else v) }
        .getOrNull()?.takeIf { it.isNotEmpty() }

internal fun obj(vararg kv: Pair<String, Any?>): JSONObject =
    JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

internal fun json(o: Any, code: Int = 200) = Res(code, o.toString().toByteArray(), "application/json")

internal fun bad(detail: String): Nothing = throw HttpError(400, detail)

internal fun fmt(d: Double) = if (d == Math.floor(d)) d.toLong().toString() else d.toString()
