package dev.pixelapi.lensora.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import dev.pixelapi.lensora.ui.theme.accent
import dev.pixelapi.lensora.ui.theme.violet

/**
 * Describes one tool: which endpoint it calls, how its request body is built, which inputs it
 * needs and how its credit cost is estimated.
 * Pricing: the estimate is baseCredits plus surchargeCredits when the body value under
 * surchargeField is truthy. With base 4, surcharge 2 and that field true, the estimate is 6. Both
 * credit values default to 0, so a tool with no pricing shows an estimate of zero.
 */
data class Tool(
    val id: String,
    val title: String,
    val tagline: String,
    val endpoint: String,
    val bodyKind: BodyKind,
    val needsImage: Boolean,
    val needsPrompt: Boolean = false,
    val optionalPrompt: Boolean = false,
    val optionalImage: Boolean = false,   // image is optional
    val imageUploadEndpoint: String? = null,  // override for image upload
    val imageFieldName: String = "image",     // body field for the image
    val promptFieldName: String = "prompt",   // body field for the prompt
    val promptPlaceholder: String? = null,
    // Fixed JSON body fields that are not exposed for editing.
    val extraJsonFields: Map<String, Any> = emptyMap(),
    // Fixed form fields for a multipart body.
    val extraFormFields: Map<String, String> = emptyMap(),
    val extraFields: List<ToolField> = emptyList(),
    val pollEndpoint: String = "/v1/image/{id}",  // relative to the host; {id} is the job id
    val icon: ImageVector = Icons.Default.AutoAwesome,
    val gradient: List<Color> = listOf(accent, violet),
    val hero: Boolean = false,
    val pro: Boolean = false,
    val needsFaceSelection: Boolean = false,  // a face has to be selected before generating
    val rawBase64: Boolean = false,           // image is sent as a raw base64 string (no data-URI prefix)
    val resultKind: ResultKind = ResultKind.Image,  // terminal result routing
    // Credit pricing used for the cost estimate.
    val baseCredits: Int = 0,
    val surchargeField: String? = null,       // body key that triggers a surcharge when truthy
    val surchargeCredits: Int = 0,            // surcharge amount when surchargeField is truthy
    val surchargeNote: String? = null         // hint shown with the estimate
) {
    // The names the tool definitions (ToolDefs.kt) are written with. isNew, async and dedicated
    // are read nowhere.
    @Suppress("UNUSED_PARAMETER")
    constructor(
        key: String,
        title: String,
        subtitle: String,
        path: String,
        body: BodyKind,
        needsImage: Boolean,
        needsPrompt: Boolean = false,
        allowsPrompt: Boolean = false,
        imageKey: String = "image",
        promptField: String = "prompt",
        promptPlaceholder: String? = null,
        jsonExtras: Map<String, Any> = emptyMap(),
        extraFields: Map<String, String> = emptyMap(),
        fields: List<ToolField> = emptyList(),
        pollPathTemplate: String = "/v1/image/{id}",
        icon: ImageVector = Icons.Default.AutoAwesome,
        gradient: List<Color> = listOf(accent, violet),
        hero: Boolean = false,
        needsFace: Boolean = false,
        resultKind: ResultKind = ResultKind.Image,
        credits: Int = 0,
        isNew: Boolean = false,
        async: Boolean = false,
        dedicated: Boolean = false,
    ) : this(
        id = key, title = title, tagline = subtitle, endpoint = path, bodyKind = body,
        needsImage = needsImage, needsPrompt = needsPrompt, optionalPrompt = allowsPrompt,
        imageFieldName = imageKey, promptFieldName = promptField, promptPlaceholder = promptPlaceholder,
        extraJsonFields = jsonExtras, extraFormFields = extraFields, extraFields = fields,
        pollEndpoint = pollPathTemplate, icon = icon, gradient = gradient, hero = hero,
        needsFaceSelection = needsFace, resultKind = resultKind, baseCredits = credits,
    )
}
