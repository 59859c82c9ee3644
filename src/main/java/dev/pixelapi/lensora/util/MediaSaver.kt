/*
 * Saves images, audio, model files and videos to shared storage by inserting a MediaStore entry
 * and then writing into its output stream, and builds share intents for the resulting URIs. Each
 * public save method picks a folder, a file name and a MIME type, then passes a writer callback to
 * the private save. That method returns Ok with the new URI, or Err with a message, instead of
 * throwing. The suspend variants run on the IO dispatcher, while saveVideoFile runs on the
 * caller's thread and reduces the result to a Boolean.
 */
package dev.pixelapi.lensora.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes results into the shared MediaStore collections under a "Lensora" folder. */
object MediaSaver {
    sealed class Result {
        data class Ok(val uri: Uri) : Result()
        data class Err(val msg: String) : Result()
    }

    suspend fun saveAsPng(ctx: Context, bmp: Bitmap, stem: String): Result = withContext(Dispatchers.IO) {
        save(ctx, Environment.DIRECTORY_PICTURES, "$stem.png", "image/png") {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    suspend fun saveAsAudio(ctx: Context, bytes: ByteArray, stem: String, ext: String, mime: String): Result =
        withContext(Dispatchers.IO) { save(ctx, Environment.DIRECTORY_MUSIC, "$stem.$ext", mime) { it.write(bytes) } }

    suspend fun saveAsModel(ctx: Context, bytes: ByteArray, sourceName: String, ext: String): Result =
        withContext(Dispatchers.IO) {
            // An extension the platform doesn't know falls back to the generic binary type.
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
            save(ctx, Environment.DIRECTORY_DOWNLOADS, "$sourceName.$ext", mime) { it.write(bytes) }
        }

    fun saveVideoFile(ctx: Context, file: File, stem: String): Boolean =
        save(ctx, Environment.DIRECTORY_MOVIES, "$stem.mp4", "video/mp4") { out ->
            file.inputStream().use { it.copyTo(out) }
        } is Result.Ok

    /**
     * The chooser has no title, and the flag grants the chosen app read access to the URI.
     */
    fun shareIntent(uri: Uri, mime: String = "image/png"): Intent = Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        null,
    )

    private fun save(ctx: Context, dir: String, name: String, mime: String, write: (OutputStream) -> Unit): Result = try {
        // Each run of other characters becomes one underscore: "my photo (1).png" becomes
        // "my_photo_1_.png".
        val safeName = name.replace(Regex("[^A-Za-z0-9._-]+"), "_")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // From Q on, MediaStore places the file through RELATIVE_PATH; before Q, the folder is
            // created here and an absolute path is written into DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/Lensora")
            } else {
                val folder = File(Environment.getExternalStoragePublicDirectory(dir), "Lensora").apply { mkdirs() }
                @Suppress("DEPRECATION")
                put(MediaStore.MediaColumns.DATA, File(folder, safeName).absolutePath)
            }
        }
        // Pictures, music and movies each map to their own collection; any other folder goes to
        // Downloads from Q on, or to the generic files collection before Q.
        val collection = when (dir) {
            Environment.DIRECTORY_PICTURES -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            Environment.DIRECTORY_MUSIC -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            Environment.DIRECTORY_MOVIES -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Downloads.EXTERNAL_CONTENT_URI
                else MediaStore.Files.getContentUri("external")
        }
        // A null insert is turned into an exception, so it reaches the catch below and comes back
        // as Err.
        val uri = ctx.contentResolver.insert(collection, values) ?: throw IllegalStateException("no media entry")
        // use closes the stream even when the writer throws; a null stream also ends as Err.
        ctx.contentResolver.openOutputStream(uri)?.use(write) ?: throw IllegalStateException("no output stream")
        Result.Ok(uri)
    } catch (e: Exception) {
        Result.Err("Couldn't save: ${e.message}")
    }
}
