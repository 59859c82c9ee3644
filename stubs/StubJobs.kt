package dev.pixelapi.lensora.stubs

import java.awt.image.BufferedImage
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

// Tools, motion invitations, outputs, faces, image edit and
// VFX video and compose of the stand-in backend in StubServer.kt.

/** A job of one account: queued at submit, processing on the next polls, then done or ended. */
internal class Generation(
    val seq: Int,
    val id: String,
    val account: StubServer.Account,
    val type: String,
    val model: String,
    val prompt: String?,
    /** Poll path without the id, e.g. "/v1/image/". */
    val pollPath: String,
    val cost: Double,
    val outputName: String,
    val ending: Ending?,
    val work: () -> Output,
) {
    val createdAt: Instant = Instant.now()
    var status = "queued"
    var polls = 0
    var outputUrl: String? = null
    var message: String? = null
    var transient = false
    var listed = true
    var approved: Boolean? = null
    val running get() = status == "queued" || status == "processing"
}

internal class Ending(val status: String, val message: String?, val transient: Boolean)

internal class Batch(val id: String, val account: StubServer.Account, val members: List<Pair<String, Generation>>)

internal class ComposeJob(val gen: Generation, val fg: BufferedImage, val bg: BufferedImage)

/** A tool of the catalogue: its submit path, poll path (null = answers at once), inputs and output. */
internal class ToolSpec(
    val slug: String,
    val path: String,
    val poll: String?,
    val image: String? = null,
    val garments: List<String> = emptyList(),
    val promptField: String = "prompt",
    val needsPrompt: Boolean = false,
    val video: String? = null,
    val ext: String = "jpg",
)

internal val TOOLS = listOf(
    ToolSpec("motion-invitation", "/v1/invitation-video/generate", "/v1/invitation-video/", promptField = "theme_prompt", ext = "avi"),
    ToolSpec("memorial-video", "/v1/memorial-video/generate", "/v1/memorial-video/", ext = "avi"),
    ToolSpec("portrait", "/v1/portrait/studio", "/v1/image/", image = "image"),
    ToolSpec("photo-restore", "/v1/photo-restore/generate", "/v1/photo-restore/", image = "file"),
    ToolSpec("remove-background", "/v1/image/remove-background", null, image = "image", ext = "png"),
    ToolSpec("vfx-edit-shot", "/v1/vfx/edit-shot", "/v1/vfx/", needsPrompt = true, video = "video"),
    ToolSpec("auto-reel", "/v1/video/auto-reel", "/v1/video/auto-reel/", video = "source"),
    ToolSpec("homestudio-redesign", "/v1/image/interior-design", "/v1/image/", image = "room_image", promptField = "user_prompt"),
    ToolSpec("homestudio-cleanup", "/v1/image/remove-object", "/v1/image/", image = "image", needsPrompt = true),
    ToolSpec("upscale", "/v1/image/upscale", null, image = "image"),
    ToolSpec("restore-face", "/v1/image/restore-face", null, image = "image"),
    ToolSpec("virtual-tryon", "/v1/virtual-tryon", "/v1/virtual-tryon/jobs/", image = "person_image", garments = listOf("garment_image")),
    ToolSpec("outfit-tryon", "/v1/virtual-tryon/outfit", "/v1/virtual-tryon/jobs/", image = "person_image",
        garments = listOf("upperbody_garment", "lowerbody_garment")),
    ToolSpec("catalogue-clean", "/v1/image/product-photo-catalogue-clean", null, image = "image"),
    ToolSpec("replace-background", "/v1/image/replace-background", "/v1/image/", image = "image", needsPrompt = true),
    ToolSpec("remove-text", "/v1/image/remove-text", null, image = "image"),
    // Change Attire and Saree Try-On share this path; Change Attire sends type=attire.
    ToolSpec("saree-tryon", "/v1/saree-tryon", "/v1/image/", image = "person", garments = listOf("garment")),
    ToolSpec("video-upscale", "/v1/video/upscale", "/v1/video/upscale/", video = "video"),
)

private val INVITATION_REQUIRED = listOf(
    "title_english" to "an invitation title", "primary_name_english" to "a host or first name",
    "event_date" to "the event date", "venue_name" to "a venue",
)

internal fun StubServer.routeJobs(r: Req, a: StubServer.Account, on: (String) -> List<String>?): Res? {
    on("POST /v1/invitation-video/upload-photo")?.let {
        val bytes = r.input().file("file") ?: bad("Attach a photo as 'file'.")
        if (bytes.size > 20 * 1024 * 1024) throw HttpError(413, "The photo must be smaller than 20 MB.")
        val img = decodeImage(bytes) ?: bad("The photo could not be read as an image.")
        val name = nextId("photo") + ".jpg"
        outputs[name] = Output(encodeImage(img, "jpg"), "image/jpeg")
        // The app accepts only https links; it passes this one on, and the submit maps it back by name.
        return json(obj("photo_url" to url(name).replaceFirst("http://", "https://")))
    }
    on("POST /v1/invitation-video/batch")?.let {
        val body = r.json()
        val base = body.optJSONObject("base_request") ?: bad("base_request is required.")
        val names = body.optJSONArray("recipient_names") ?: JSONArray()
        val recipients = (0 until names.length()).map { names.optString(it).trim() }.filter { it.isNotEmpty() }
        if (recipients.isEmpty()) bad("Add at least one guest name.")
        if (recipients.size > 100) bad("Use at most 100 guest names per batch.")
        val input = Input(base, emptyList())
        val portrait = invitationPortrait(input)
        charge(a, price("motion-invitation") * recipients.size)
        val members = recipients.map { name ->
            name to newGeneration(a, "motion-invitation", "", input.text("theme_prompt"), "/v1/invitation-video/",
                price("motion-invitation"), "avi") { invitationVideo(input, portrait, name) }
        }
        val batch = Batch(nextId("batch"), a, members)
        batches[batch.id] = batch
        return json(obj("batch_id" to batch.id, "status" to "queued", "generations" to JSONArray(members.map { (name, g) ->
            obj("generation_id" to g.id, "recipient_name" to name)
        })))
    }
    on("GET /v1/invitation-video/batch/*/zip")?.let { (id) ->
        val batch = batches[id]?.takeIf { it.account === a } ?: throw HttpError(404, "No such batch.")
        if (batch.members.any { it.second.status != "done" }) throw HttpError(409, "Some invitations are not ready yet.")
        val files = batch.members.map { (name, g) ->
            name.replace(Regex("[^\\p{L}\\p{N} _-]"), "_") + ".avi" to outputs.getValue(g.outputName).bytes
        }
        return Res(200, zip(files), "application/zip")
    }
    on("POST /v1/image/detect-faces")?.let {
        val img = decodeImage(r.input().file("image") ?: bad("Attach an image as 'image'."))
            ?: bad("The image could not be read.")
        return json(detectFace(img))
    }
    on("POST /v1/image/edit")?.let {
        val body = r.json()
        val prompt = body.optString("prompt").trim()
        if (prompt.isEmpty()) bad("Describe the edit you want.")
        val img = imageFromValue(body.optString("image")) ?: bad("The image is missing or could not be read.")
        val cost = price("image-edit")
        charge(a, cost)
        val g = newGeneration(a, "image-edit", body.optString("model"), prompt, "/v1/image/", cost, "jpg") {
            Output(encodeImage(img, "jpg"), "image/jpeg")
        }
        return json(obj("id" to g.id, "generation_id" to g.id, "status" to g.status, "credits_used" to cost.toInt()))
    }
    on("GET /v1/vfx/v2v-config")?.let {
        val seconds = (r.query["duration"]?.toIntOrNull() ?: 5).coerceIn(4, 15)
        return json(obj(
            "resolutions" to JSONArray(vfxRates.keys.sortedBy { vfxRates[it] }),
            "credit_cost" to JSONObject().apply { vfxRates.forEach { (res, rate) -> put(res, rate * seconds) } },
            "engines" to JSONArray(listOf(
                obj("id" to "v2", "label" to "Standard", "available" to true),
                obj("id" to "v2-pro", "label" to "Pro engine", "available" to a.pro),
            )),
            "min_seconds" to 4, "max_seconds" to 15,
        ))
    }
    on("POST /v1/vfx/add-music")?.let {
        val input = r.input()
        val g = generations[input.text("generation_id").orEmpty()]?.takeIf { it.account === a }
            ?: throw HttpError(404, "No such generation.")
        if (g.status != "done") throw HttpError(409, "The video is not finished yet.")
        when (input.text("music_mode")) {
            "upload" -> if (input.file("music_file") == null) bad("Attach the music file.")
            "youtube" -> if (input.text("music_youtube_url").isNullOrBlank()) bad("Paste a YouTube link.")
            "inhouse", "none" -> {}
            else -> bad("Unknown music_mode.")
        }
        // No audio muxer here: the stand-in serves the same video under the new output URL.
        val name = g.id + "_music." + g.outputName.substringAfterLast('.')
        outputs[name] = outputs.getValue(g.outputName)
        g.outputUrl = url(name)
        return json(obj("output_url" to g.outputUrl))
    }
    on("POST /v1/vfx/*/approve")?.let { (id) ->
        vfxJob(id, a).approved = true
        return json(obj("ok" to true))
    }
    on("POST /v1/vfx/*/reject")?.let { (id) ->
        val g = vfxJob(id, a)
        g.approved = false
        if (g.running) {
            g.status = "cancelled"
            g.message = "Cancelled."
            g.account.credits += g.cost
        }
        return json(obj("ok" to true))
    }
    on("POST /v1/image/vfx-compose/prepare")?.let {
        val input = r.input()
        val fg = decodeImage(input.file("foreground") ?: bad("Attach the foreground image.")) ?: bad("The foreground could not be read.")
        val prompt = input.text("prompt").orEmpty()
        val bg = input.file("background")?.let { decodeImage(it) ?: bad("The background could not be read.") }
            ?: backdrop(fg.width * 3 / 2, fg.height, prompt)
        lateinit var job: ComposeJob
        val g = newGeneration(a, "vfx-compose-prepare", "", prompt, "/v1/image/", 0.0, "png") {
            outputs[job.gen.id + "_bg.jpg"] = Output(encodeImage(bg, "jpg"), "image/jpeg")
            Output(encodeImage(fg, "png"), "image/png")  // no matting model: the matte is the whole foreground
        }
        g.listed = false
        job = ComposeJob(g, fg, bg)
        composeJobs[g.id] = job
        return json(obj("id" to g.id, "generation_id" to g.id, "status" to g.status))
    }
    on("GET /v1/image/vfx-compose/state/*")?.let { (id) ->
        val job = composeJob(id, a)
        val (x, y, w, h) = suggestedBox(job.fg, job.bg)
        val light = lightOf(job.bg)
        return json(obj(
            "matte_url" to job.gen.outputUrl, "bg_url" to url(job.gen.id + "_bg.jpg"),
            "matte_size" to JSONArray(listOf(job.fg.width, job.fg.height)),
            "bg_size" to JSONArray(listOf(job.bg.width, job.bg.height)),
            "suggested_bbox" to obj("x" to x, "y" to y, "w" to w, "h" to h),
            "light_angle_deg" to light.angle, "light_confidence" to light.confidence, "light_source" to light.source,
        ))
    }
    on("POST /v1/image/vfx-compose/finalize")?.let {
        val body = r.json()
        val job = composeJob(body.optString("prepare_id"), a)
        val box = body.optJSONObject("bbox") ?: bad("bbox is required.")
        val (x, y, w, h) = listOf("x", "y", "w", "h").map { box.optInt(it) }
        if (w <= 0 || h <= 0) bad("The placement box is empty.")
        val cost = price("vfx-compose")
        charge(a, cost)
        val shadow = if (body.has("shadow_opacity")) body.optInt("shadow_opacity") else null
        val g = newGeneration(a, "vfx-compose", "", job.gen.prompt, "/v1/image/", cost, "jpg") {
            Output(encodeImage(composite(job.bg, job.fg, x, y, w, h, body.optDouble("subject_angle_deg", 0.0), shadow), "jpg"), "image/jpeg")
        }
        finish(g)
        if (g.status != "done") throw HttpError(422, g.message ?: "The composite could not be made.")
        return json(obj("output_url" to g.outputUrl, "generation_id" to g.id))
    }
    if (r.method == "POST") TOOLS.firstOrNull { it.path == r.path }?.let { return submitTool(it, r, a) }
    if (r.method == "GET") {
        val g = generations[r.path.substringAfterLast('/')]
        if (g != null && r.path == g.pollPath + g.id) {
            if (g.account !== a) throw HttpError(404, "No such generation.")
            return json(poll(g))
        }
    }
    return null
}

private fun StubServer.price(slug: String) = prices[slug] ?: 0.0

private fun StubServer.vfxJob(id: String, a: StubServer.Account) =
    generations[id]?.takeIf { it.account === a && it.pollPath == "/v1/vfx/" } ?: throw HttpError(404, "No such VFX job.")

private fun StubServer.composeJob(id: String, a: StubServer.Account): ComposeJob {
    val job = composeJobs[id]?.takeIf { it.gen.account === a } ?: throw HttpError(404, "No such compose job.")
    if (job.gen.status != "done") throw HttpError(409, "The compose job is not ready yet.")
    return job
}

internal fun StubServer.newGeneration(
    a: StubServer.Account, type: String, model: String, prompt: String?, pollPath: String, cost: Double, ext: String,
    work: () -> Output,
): Generation {
    val id = nextId("gen")
    val suffix = if (pollPath == "/v1/vfx/") "_vfx" else ""
    val g = Generation(generations.size, id, a, type, model, prompt, pollPath, cost, "$id$suffix.$ext", endings.removeFirstOrNull(), work)
    generations[id] = g
    return g
}

/** Runs the job: its output is stored and served, or it ends as a test asked; an ended job is not charged. */
internal fun StubServer.finish(g: Generation) {
    val end = g.ending
    if (end != null) {
        g.status = end.status
        g.message = end.message
        g.transient = end.transient
    } else {
        try {
            outputs[g.outputName] = g.work()
            g.outputUrl = url(g.outputName)
            g.status = "done"
        } catch (e: HttpError) {
            g.status = "failed"
            g.message = e.detail
        }
    }
    if (g.status != "done") g.account.credits += g.cost
}

private fun StubServer.poll(g: Generation): JSONObject {
    if (g.running) {
        g.polls++
        if (g.polls >= pollsToFinish) finish(g) else g.status = if (pollsToFinish - g.polls >= 2) "queued" else "processing"
    }
    // The image poll path is also read by the edit and compose flows, which wait for "completed".
    val status = if (g.status == "done" && g.pollPath == "/v1/image/") "completed" else g.status
    val o = obj("generation_id" to g.id, "id" to g.id, "status" to status, "output_url" to g.outputUrl)
    if (g.running) {
        val ahead = generations.values.count { it.running && it.seq < g.seq }
        o.put("wait_info", obj(
            "status_phase" to g.status,
            "headline" to if (g.status == "queued") "Waiting in line" else "Working on it",
            "user_message" to if (g.status == "queued") "$ahead job(s) ahead of yours." else "Your result is being made.",
            "circuit_open" to false, "retry_after_s" to 0,
            "estimated_wait_s" to (pollsToFinish - g.polls) * 3, "queue_position" to ahead, "current_load" to "normal",
        ))
    } else if (g.status != "done") {
        o.put("friendly_message", g.message ?: JSONObject.NULL).put("error_message", g.message ?: JSONObject.NULL)
        if (g.transient) o.put("retry_hint", obj("transient" to true, "retry_after_ms" to 1000))
    }
    return o
}

private fun StubServer.submitTool(spec: ToolSpec, r: Req, a: StubServer.Account): Res {
    val input = r.input()
    val slug = if (spec.slug == "saree-tryon" && input.text("type") == "attire") "change-attire" else spec.slug
    var cost = price(slug)
    var ext = spec.ext
    val prompt = input.text(spec.promptField)
    if (spec.needsPrompt && prompt.isNullOrBlank()) bad("Please describe what you want.")
    val work: () -> Output
    if (spec.image != null) {
        val img = decodeImage(input.file(spec.image) ?: bad("Please add a photo ('${spec.image}').")) ?: bad("The photo could not be read.")
        if (spec.garments.isNotEmpty()) {
            val garments = spec.garments.mapNotNull { input.file(it) }
            if (garments.isEmpty()) bad("Please add a garment photo.")
            if (garments.any { decodeImage(it) == null }) bad("A garment photo could not be read.")
        }
        work = { Output(encodeImage(img, ext), if (ext == "png") "image/png" else "image/jpeg") }
    } else if (spec.video != null) {
        val video = input.file(spec.video)?.takeIf { it.isNotEmpty() } ?: bad("Please pick a video ('${spec.video}').")
        if (slug == "vfx-edit-shot") {
            val res = input.text("resolution") ?: "1080p"
            val rate = vfxRates[res] ?: bad("Unknown resolution $res.")
            val seconds = input.text("duration")?.toIntOrNull() ?: 5
            if (seconds !in 4..15) bad("Clip length must be 4 to 15 seconds.")
            cost = (rate * seconds).toDouble()
        }
        val target = input.text("target_seconds")?.toIntOrNull()
        if (slug == "auto-reel" && target != null && target !in 15..180) bad("Reel length must be 15 to 180 seconds.")
        ext = input.filename(spec.video)?.substringAfterLast('.', "")?.lowercase()?.takeIf { it in setOf("mp4", "mov", "webm") } ?: "mp4"
        work = { Output(video, if (ext == "mov") "video/quicktime" else "video/$ext") }
    } else if (slug == "memorial-video") {
        val photos = input.files("photos").map { decodeImage(it) ?: bad("A photo could not be read.") }
        if (photos.isEmpty()) bad("Add at least one photo.")
        if (photos.size > 100) bad("Use at most 100 photos.")
        val seconds = input.text("duration_seconds")?.toIntOrNull() ?: 60
        if (seconds !in 5..600) bad("Duration must be 5 to 600 seconds.")
        val music = input.text("music_mode")
        if (music == "upload" && input.file("music") == null) bad("Attach a music file or choose another music option.")
        if (music == "youtube" && input.text("music_youtube_url").isNullOrBlank()) bad("Paste a YouTube link or choose another music option.")
        work = { Output(memorialVideo(photos, seconds, input.text("title_text"), input.text("ending_text")), "video/x-msvideo") }
    } else {  // motion-invitation
        val portrait = invitationPortrait(input)
        work = { invitationVideo(input, portrait, null) }
    }
    charge(a, cost)
    val g = newGeneration(a, slug, "", prompt, spec.poll ?: "/v1/image/", cost, ext, work)
    if (spec.poll == null) finish(g)
    return json(obj("generation_id" to g.id, "status" to g.status, "output_url" to g.outputUrl))
}

/** Checks an invitation's required fields and returns its uploaded portrait, if photo_url names one. */
private fun StubServer.invitationPortrait(input: Input): BufferedImage? {
    INVITATION_REQUIRED.forEach { (k, label) -> if (input.text(k).isNullOrBlank()) bad("Please enter $label.") }
    val photoUrl = input.text("photo_url") ?: return null
    val photo = outputs[photoUrl.substringAfterLast('/')]?.takeIf { photoUrl.substringAfterLast('/').startsWith("photo_") }
        ?: bad("photo_url is not a photo uploaded here.")
    return decodeImage(photo.bytes)
}

private fun invitationVideo(input: Input, portrait: BufferedImage?, recipient: String?): Output {
    val names = listOfNotNull(input.text("primary_name_english"), input.text("secondary_name_english")).joinToString(" & ")
    val lines = listOfNotNull(
        recipient?.let { "Dear $it" }, input.text("title_english"), input.text("title_vernacular"), names,
        input.text("event_date"), input.text("venue_name"), input.text("venue_address"), input.text("rsvp_contacts"),
    )
    val theme = input.text("theme_name") ?: input.text("event_type") ?: "invitation"
    val frames = listOfNotNull(card(640, 360, theme, lines), portrait?.let { fitInto(it, 640, 360) })
    val info = mapOf("INAM" to (input.text("title_english") ?: ""), "ICMT" to lines.joinToString(" | ") + (input.text("theme_prompt")?.let { " | $it" } ?: ""))
    return Output(mjpegAvi(frames.map { encodeImage(it, "jpg") }, 640, 360, scale = 3, rate = 1, info = info), "video/x-msvideo")
}

private fun memorialVideo(photos: List<BufferedImage>, seconds: Int, title: String?, ending: String?): ByteArray {
    val frames = listOfNotNull(title?.let { card(640, 360, "memorial", listOf(it)) }) +
        photos.map { fitInto(it, 640, 360) } + listOfNotNull(ending?.let { card(640, 360, "memorial", listOf(it)) })
    return mjpegAvi(frames.map { encodeImage(it, "jpg") }, 640, 360, scale = seconds, rate = frames.size, info = mapOf("INAM" to (title ?: "")))
}

/** The image behind an edit's `image` value: a data URL, or an output URL of this server. */
private fun StubServer.imageFromValue(v: String): BufferedImage? {
    val bytes = if (v.startsWith(baseUrl + "/outputs/")) outputs[v.substringAfterLast('/')]?.bytes else base64Payload(v)
    return bytes?.let { decodeImage(it) }
}
