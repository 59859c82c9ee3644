package dev.pixelapi.lensora.network

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Record of in-flight and recently-completed generations. One JSON file
 * lives in the app's cacheDir; the total record count is capped at
 * [MAX_RECORDS] (oldest rolled off) and result files in [CACHE_DIR] that no
 * live record references are swept, so the cache stays bounded.
 *
 * [putRunning] writes a "running" marker for a job; [markDone] and
 * [markError] later resolve that entry. All filesystem I/O goes through
 * the application context.
 */
object GenerationStore {
  private const val FILE = "generation_store.json"
  private const val CACHE_DIR = "gen_cache" // download target
  /** Hard cap on retained records so the store cannot grow without bound. */
  private const val MAX_RECORDS = 30

  data class Record(
    val workUuid: String,
    val toolId: String,
    val prompt: String?,
    val createdAtMs: Long,
    val status: String,             // "running" or "done" or "error"
    val outputUrl: String?,
    val resultPath: String?,        // local absolute path of the downloaded output
    val mimeExt: String?,           // file extension of the downloaded output
    val errorMessage: String?,
  )

  /**
   * Guards only threads in this process; every read and write takes it so the read, change, write
   * cycles do not interleave.
   */
  private val lock = ReentrantLock()

  private fun storeFile(ctx: Context): File = File(ctx.applicationContext.cacheDir, FILE)

  /** Directory where downloaded results are cached. */
  fun cacheDir(ctx: Context): File =
    File(ctx.applicationContext.cacheDir, CACHE_DIR).apply { mkdirs() }

  private fun readAllLocked(ctx: Context): MutableList<Record> {
    val file = storeFile(ctx)
    if (!file.exists()) return mutableListOf()
    return try {
      val arr = JSONArray(file.readText())
      // Missing keys become empty strings, which read back as null for the optional fields, so an
      // empty prompt and no prompt are stored the same way.
      MutableList(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        Record(
          workUuid = o.optString("work_uuid"),
          toolId = o.optString("tool_id"),
          prompt = o.optString("prompt").takeIf { it.isNotEmpty() },
          createdAtMs = o.optLong("created_at_ms"),
          status = o.optString("status", "running"),
          outputUrl = o.optString("output_url").takeIf { it.isNotEmpty() },
          resultPath = o.optString("result_path").takeIf { it.isNotEmpty() },
          mimeExt = o.optString("mime_ext").takeIf { it.isNotEmpty() },
          errorMessage = o.optString("error_message").takeIf { it.isNotEmpty() },
        )
      }
    } catch (_: Throwable) {
      // A corrupt or unreadable file reads as empty, and the next write replaces it, dropping
      // every old record.
      mutableListOf()
    }
  }

  /**
   * Trim records to [MAX_RECORDS] (oldest first out) and sweep cache files no
   * live record references.
   */
  private fun writeAllLocked(ctx: Context, items: List<Record>) {
    // Newest first, then keep only the most recent MAX_RECORDS.
    val trimmed = items.sortedByDescending { it.createdAtMs }.take(MAX_RECORDS)
    val arr = JSONArray()
    trimmed.forEach { r ->
      val o = JSONObject().apply {
        put("work_uuid", r.workUuid)
        put("tool_id", r.toolId)
        if (r.prompt != null) put("prompt", r.prompt)
        put("created_at_ms", r.createdAtMs)
        put("status", r.status)
        if (r.outputUrl != null) put("output_url", r.outputUrl)
        if (r.resultPath != null) put("result_path", r.resultPath)
        if (r.mimeExt != null) put("mime_ext", r.mimeExt)
        if (r.errorMessage != null) put("error_message", r.errorMessage)
      }
      arr.put(o)
    }
    // The store file is rewritten before the sweep, so a result file is deleted only after the
    // record that referenced it is no longer on disk.
    storeFile(ctx).writeText(arr.toString())
    // Sweep plain files in CACHE_DIR that no surviving record references;
    // subdirectories are left alone. A running record's "<workUuid>.<ext>" file is kept too, as
    // its worker may be writing it before markDone records the path.
    val live = trimmed.mapNotNull { it.resultPath }.toHashSet()
    val running = trimmed.filter { it.status == "running" }.map { it.workUuid }.toHashSet()
    // A result whose record was trimmed out by the cap is deleted here, so a path returned earlier
    // by get or all may stop existing after any later write.
    cacheDir(ctx).listFiles()?.forEach { f ->
      if (f.isFile && f.absolutePath !in live && f.nameWithoutExtension !in running) f.delete()
    }
  }

  fun putRunning(ctx: Context, workUuid: String, toolId: String, prompt: String?) {
    lock.withLock {
      val items = readAllLocked(ctx)
      // Removing any earlier entry first keeps one record per workUuid; a restarted job gets a
      // fresh createdAtMs and loses its old result path.
      items.removeAll { it.workUuid == workUuid }
      items.add(
        Record(
          workUuid = workUuid,
          toolId = toolId,
          prompt = prompt,
          createdAtMs = System.currentTimeMillis(),
          status = "running",
          outputUrl = null,
          resultPath = null,
          mimeExt = null,
          errorMessage = null,
        ),
      )
      writeAllLocked(ctx, items)
    }
  }

  fun markDone(
    ctx: Context,
    workUuid: String,
    outputUrl: String,
    resultPath: String,
    mimeExt: String,
  ) {
    lock.withLock {
      val items = readAllLocked(ctx)
      val idx = items.indexOfFirst { it.workUuid == workUuid }
      // An unknown or already trimmed workUuid is ignored and nothing is written.
      if (idx >= 0) {
        items[idx] = items[idx].copy(
          status = "done",
          outputUrl = outputUrl,
          resultPath = resultPath,
          mimeExt = mimeExt,
          errorMessage = null,
        )
        writeAllLocked(ctx, items)
      }
    }
  }

  fun markError(ctx: Context, workUuid: String, message: String) {
    lock.withLock {
      val items = readAllLocked(ctx)
      val idx = items.indexOfFirst { it.workUuid == workUuid }
      if (idx >= 0) {
        // Only status and message change, so any earlier outputUrl and resultPath from a done
        // state are kept.
        items[idx] = items[idx].copy(status = "error", errorMessage = message)
        writeAllLocked(ctx, items)
      }
    }
  }

  fun get(ctx: Context, workUuid: String): Record? = lock.withLock {
    readAllLocked(ctx).firstOrNull { it.workUuid == workUuid }
  }

  /**
   * Most recent (running or terminal) record for [toolId], or null.
   */
  fun latestFor(ctx: Context, toolId: String): Record? = lock.withLock {
    readAllLocked(ctx)
      .asSequence()
      .filter { it.toolId == toolId }
      .maxByOrNull { it.createdAtMs }
  }

  fun all(ctx: Context): List<Record> = lock.withLock {
    readAllLocked(ctx).toList()
  }
}
