/*
 * Checks, without any UI, how PixelApi builds tool requests and how it classifies a key check.
 * Each case takes a tool definition from allTools by id and builds a multipart or JSON request. It
 * then reads the body back through an okio Buffer to compare field values and the URL. The last
 * case uses the test server to tell accepted, rejected and unavailable keys apart.
 */
package dev.pixelapi.lensora

import android.net.Uri
import dev.pixelapi.lensora.network.ApiKeyValidationResult
import dev.pixelapi.lensora.network.BuildIns
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.tools.allTools
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {

    /**
     * first throws if no tool has the id, which fails the test.
     */
    private fun tool(id: String) = allTools().first { it.id == id }

    /**
     * Only parts whose Content-Disposition is exactly a plain field of that name are kept, so file
     * parts, whose header also names a file, drop out; each remaining body is read as UTF-8.
     */
    private fun formValues(body: MultipartBody, name: String): List<String> = body.parts
        .filter { it.headers?.get("Content-Disposition") == "form-data; name=\"$name\"" }
        .map { Buffer().also { b -> it.body.writeTo(b) }.readUtf8() }

    @Test
    fun vfxEditShotSendsOnlyTheChosenEngineAndUnknownLengthGoesToUploadOrigin() {
        val video = PixelApi.ContentUriUpload(
            RuntimeEnvironment.getApplication(), Uri.parse("content://media/1"), "clip.mp4", "video/mp4", -1L, Long.MAX_VALUE,
        )
        // The map entry kind to v1 is the chosen engine, and the video goes in as a content-URI
        // upload.
        val req = PixelApi.buildMultipart(
            tool("vfx-edit-shot"), "k", null, "rain", mapOf("kind" to "v1"), emptyMap(), emptyMap(), mapOf("video" to video),
        )
        val body = req.body as MultipartBody
        // Exactly one kind value means the chosen engine replaces the definition's value instead
        // of being added next to it.
        assertEquals(listOf("v1"), formValues(body, "kind"))
        assertEquals(listOf("rain"), formValues(body, "prompt"))
        // This request goes to DIRECT_ORIGIN, whereas the JSON tool below goes to BASE_URL.
        assertEquals(BuildIns.DIRECT_ORIGIN + "/v1/vfx/edit-shot", req.url.toString())
        // Without a chosen engine the definition's own value is sent.
        val plain = PixelApi.buildMultipart(tool("vfx-edit-shot"), "k", null, "rain", emptyMap(), emptyMap())
        assertEquals(listOf("v2"), formValues(plain.body as MultipartBody, "kind"))
        // An image given to a tool that takes one optionally is sent.
        val optional = PixelApi.buildMultipart(tool("portrait").copy(needsImage = false, optionalImage = true), "k", byteArrayOf(1), null, emptyMap(), emptyMap())
        assertEquals(1, (optional.body as MultipartBody).parts.count { it.headers?.get("Content-Disposition")?.contains("input.jpg") == true })
    }

    @Test
    fun jsonToolBodyIsBuiltFromItsDefinition() {
        val req = PixelApi.buildJson(
            tool("virtual-tryon"), "k", byteArrayOf(1, 2), null, mapOf("category" to "dress"), mapOf("garment_image" to byteArrayOf(3)),
        )
        assertEquals(BuildIns.BASE_URL + "/v1/virtual-tryon", req.url.toString())
        val json = JSONObject(Buffer().also { req.body!!.writeTo(it) }.readUtf8())
        // Both byte arrays come back as JPEG base64 data URLs under their field names; n_samples
        // and n_steps are not passed in the call, so they come from the definition, and the chosen
        // category is added.
        assertEquals("data:image/jpeg;base64,AQI=", json.getString("person_image"))
        assertEquals("data:image/jpeg;base64,Aw==", json.getString("garment_image"))
        assertEquals(1, json.getInt("n_samples"))
        assertEquals(20, json.getInt("n_steps"))
        assertEquals("dress", json.getString("category"))
    }

    @Test
    fun keyCheckTellsAcceptedRejectedAndUnavailableApart() = runBlocking {
        val key = TestBackend.server.registerAccount()
        // A key pasted with its header scheme is normalized before it is sent.
        assertEquals(ApiKeyValidationResult.Accepted, PixelApi.validateApiKey("Bearer $key"))
        // A key with one extra character must be rejected.
        assertEquals(ApiKeyValidationResult.Rejected, PixelApi.validateApiKey(key + "x"))
        TestBackend.server.failNext("/v1/account/balance", 503)
        // A 503 on the balance check must read as Unavailable, not Rejected.
        assertEquals(ApiKeyValidationResult.Unavailable, PixelApi.validateApiKey(key))
    }
}
