/*
 * Uploads an image for face detection and turns the JSON reply into a PixelApi.FaceDetection,
 * returning null instead of throwing. The bytes go up as one multipart form part. Each entry of
 * the reply's faces array maps to a DetectedFace, and the count and image size come from the
 * top-level object.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun detectFacesRequest(imageBytes: ByteArray, apiKey: String): PixelApi.FaceDetection? = withContext(Dispatchers.IO) {
    try {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", "input.jpg", imageBytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val req = Request.Builder()
            .url("${BuildIns.BASE_URL}/v1/image/detect-faces")
            .header("Authorization", "Bearer $apiKey")
            .post(body).build()
        val resp = PixelApi.client.newCall(req).execute()
        // Callers see the same null here as for a network error or a malformed body, since the
        // catch below also yields null.
        if (!resp.isSuccessful) { resp.close(); return@withContext null }
        val json = JSONObject(resp.body?.string().orEmpty())
        // A missing or non-array faces value gives an empty list, so a reply with no faces still
        // produces a result.
        val faces = json.optJSONArray("faces") ?: JSONArray()
        val out = mutableListOf<PixelApi.DetectedFace>()
        for (i in 0 until faces.length()) {
            // An entry that is not an object throws, and the catch turns that into null for the
            // whole call.
            val f = faces.getJSONObject(i)
            // Absent fields fall back to zero, false or an empty string, and blur_score is read as
            // a double and narrowed to Float.
            out.add(
                PixelApi.DetectedFace(
                    x = f.optInt("x"), y = f.optInt("y"),
                    w = f.optInt("w"), h = f.optInt("h"),
                    cropX1 = f.optInt("crop_x1"), cropY1 = f.optInt("crop_y1"),
                    cropX2 = f.optInt("crop_x2"), cropY2 = f.optInt("crop_y2"),
                    thumbB64 = f.optString("thumb_b64"),
                    suggestRestore = f.optBoolean("suggest_restore", false),
                    isGrayscale = f.optBoolean("is_grayscale", false),
                    blurScore = f.optDouble("blur_score", 0.0).toFloat(),
                    facePixelSize = f.optInt("face_pixel_size", 0),
                )
            )
        }
        // count is taken from the reply, not from the size of out, so the two can differ.
        PixelApi.FaceDetection(json.optInt("count"), json.optInt("image_width"), json.optInt("image_height"), out)
    } catch (_: Throwable) {
        null
    }
}
