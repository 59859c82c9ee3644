package dev.pixelapi.lensora.stubs

import org.json.JSONArray
import org.json.JSONObject

// Wedding projects of the stand-in backend in StubServer.kt. Starting charges one
// wedding-batch-studio price per photo; the next read of the project processes the queued photos
// (each re-encoded; an unreadable file fails) and completes it with a delivery ZIP and a manifest.

internal class Project(val seq: Int, val id: String, val account: StubServer.Account, val name: String, val preset: String, val idempotencyKey: String) {
    var status = "draft"
    val assets = ArrayList<Asset>()
    var deliveryUrl: String? = null
    var manifestUrl: String? = null
    var errorMessage: String? = null
    val terminal get() = status in setOf("completed", "completed_with_errors", "cancelled", "failed")
}

internal class Asset(val id: String, val clientId: String, val filename: String, val sortOrder: Int, val role: String, val bytes: ByteArray) {
    var status = "uploaded"
    var outputUrl: String? = null
    var errorMessage: String? = null
}

internal fun StubServer.routeWedding(r: Req, a: StubServer.Account, on: (String) -> List<String>?): Res? {
    on("POST /v1/wedding-projects")?.let {
        val body = r.json()
        val key = body.optString("idempotency_key")
        projects.values.firstOrNull { it.account === a && key.isNotEmpty() && it.idempotencyKey == key }?.let { return json(projectJson(it)) }
        fun text(k: String, default: String) = if (body.isNull(k)) default else body.optString(k).trim().ifEmpty { default }
        val p = Project(projects.size, nextId("wp"), a, text("name", "Wedding project"), text("preset", "natural_warm"), key)
        projects[p.id] = p
        return json(projectJson(p))
    }
    on("GET /v1/wedding-projects")?.let {
        val list = projects.values.filter { it.account === a }.sortedByDescending { it.seq }.take(r.query["limit"]?.toIntOrNull() ?: 20)
        return json(obj("projects" to JSONArray(list.map { projectJson(advance(it)) })))
    }
    on("GET /v1/wedding-projects/*")?.let { (id) -> return json(projectJson(advance(project(id, a)))) }
    on("POST /v1/wedding-projects/*/start")?.let { (id) ->
        val p = project(id, a)
        if (p.status != "draft") throw HttpError(409, "This project has already been started.")
        val pending = p.assets.filter { it.status == "uploaded" }
        if (pending.isEmpty()) bad("Upload at least one photo before starting.")
        return json(projectJson(queue(p, pending)))
    }
    on("POST /v1/wedding-projects/*/cancel")?.let { (id) ->
        val p = project(id, a)
        if (p.terminal) throw HttpError(409, "This project has already finished.")
        p.assets.filter { it.status == "queued" }.forEach {
            it.status = "cancelled"
            a.credits += prices["wedding-batch-studio"] ?: 0.0
        }
        p.status = "cancelled"
        return json(projectJson(p))
    }
    on("POST /v1/wedding-projects/*/retry")?.let { (id) ->
        val p = project(id, a)
        if (p.status == "processing") throw HttpError(409, "This project is still processing.")
        val ids = r.json().optJSONArray("asset_ids")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }
        val failed = p.assets.filter { it.status == "failed" && (ids == null || it.id in ids) }
        if (failed.isEmpty()) bad("There are no failed photos to retry.")
        return json(projectJson(queue(p, failed)))
    }
    on("POST /v1/wedding-projects/*/assets")?.let { (id) ->
        val p = project(id, a)
        if (p.status != "draft") throw HttpError(409, "Photos can only be added before the project starts.")
        val input = r.input()
        val file = input.file("file") ?: bad("Attach the photo as 'file'.")
        val cid = input.text("client_asset_id").orEmpty().ifEmpty { bad("client_asset_id is required.") }
        p.assets.firstOrNull { it.clientId == cid }?.let { return json(assetJson(it)) }
        val asset = Asset(nextId("wa"), cid, input.filename("file") ?: "photo.jpg", input.text("sort_order")?.toIntOrNull() ?: p.assets.size,
            input.text("role") ?: "source", file)
        p.assets += asset
        return json(assetJson(asset))
    }
    on("GET /v1/wedding-projects/*/assets")?.let { (id) ->
        val p = advance(project(id, a))
        val status = r.query["status"]
        val list = p.assets.filter { status == null || it.status == status }.sortedBy { it.sortOrder }.take(r.query["limit"]?.toIntOrNull() ?: 100)
        return json(obj("assets" to JSONArray(list.map(::assetJson))))
    }
    return null
}

private fun StubServer.project(id: String, a: StubServer.Account) =
    projects[id]?.takeIf { it.account === a } ?: throw HttpError(404, "No such wedding project.")

private fun StubServer.queue(p: Project, assets: List<Asset>): Project {
    charge(p.account, (prices["wedding-batch-studio"] ?: 0.0) * assets.size)
    assets.forEach { it.status = "queued"; it.errorMessage = null }
    p.status = "processing"
    p.errorMessage = null
    return p
}

/** Processes every queued photo of a processing project and settles its status, delivery and manifest. */
private fun StubServer.advance(p: Project): Project {
    if (p.status != "processing") return p
    p.assets.filter { it.status == "queued" }.forEach { asset ->
        val img = decodeImage(asset.bytes)
        if (img == null) {
            asset.status = "failed"
            asset.errorMessage = "This file is not a readable photo."
            p.account.credits += prices["wedding-batch-studio"] ?: 0.0
        } else {
            val name = asset.id + ".jpg"
            outputs[name] = Output(encodeImage(img, "jpg"), "image/jpeg")
            asset.outputUrl = url(name)
            asset.status = "completed"
        }
    }
    val done = p.assets.filter { it.status == "completed" }
    val failed = p.assets.count { it.status == "failed" }
    p.status = if (failed == 0) "completed" else if (done.isEmpty()) "failed" else "completed_with_errors"
    p.errorMessage = if (failed == 0) null else "$failed photo(s) could not be processed."
    val files = done.sortedBy { it.sortOrder }.map { "%03d_%s.jpg".format(it.sortOrder, it.filename.substringBeforeLast('.')) to outputs.getValue(it.id + ".jpg").bytes }
    outputs[p.id + "_delivery.zip"] = Output(zip(files), "application/zip")
    outputs[p.id + "_manifest.json"] = Output(obj(
        "project_id" to p.id, "name" to p.name, "preset" to p.preset, "status" to p.status,
        "assets" to JSONArray(p.assets.map(::assetJson)),
    ).toString(2).toByteArray(), "application/json")
    p.deliveryUrl = url(p.id + "_delivery.zip")
    p.manifestUrl = url(p.id + "_manifest.json")
    return p
}

private fun projectJson(p: Project): JSONObject {
    fun count(s: String) = p.assets.count { it.status == s }
    val total = p.assets.size
    val settled = count("completed") + count("failed") + count("cancelled")
    return obj(
        "project_id" to p.id, "name" to p.name, "preset" to p.preset, "status" to p.status,
        "counts" to obj(
            "total" to total, "completed" to count("completed"), "failed" to count("failed"),
            "cancelled" to count("cancelled"), "remaining" to total - settled,
        ),
        "progress_percent" to if (total == 0) 0.0 else settled * 100.0 / total,
        "delivery_url" to p.deliveryUrl, "manifest_url" to p.manifestUrl, "error_message" to p.errorMessage,
    )
}

private fun assetJson(x: Asset) = obj(
    "asset_id" to x.id, "client_asset_id" to x.clientId, "filename" to x.filename,
    "status" to x.status, "output_url" to x.outputUrl, "error_message" to x.errorMessage,
)
