/*
 * Renders a flag button that opens a dialog where the user picks a reason, writes optional or
 * required details, and sends a moderation report through PixelApi.reportContent with the key read
 * from UserStore. Open state, reason, details, request id and the returned receipt are held with
 * rememberSaveable keyed on the three inputs, so they survive recreation and restart when the
 * reported item changes. Once a receipt is set, the button label, dialog title and body switch to
 * the received state and only a Done button remains.
 */
package dev.pixelapi.lensora.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.UserStore
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun ContentReportButton(
    toolId: String = "general",
    generationId: String? = null,
    contentUrl: String? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keying on toolId, generationId and contentUrl means a different item starts with a closed
    // dialog, empty fields, no receipt and a fresh request id.
    var open by rememberSaveable(toolId, generationId, contentUrl) { mutableStateOf(false) }
    var reason by rememberSaveable(toolId, generationId, contentUrl) { mutableStateOf("") }
    var details by rememberSaveable(toolId, generationId, contentUrl) { mutableStateOf("") }
    // Stable per-report id so a retried submission is not counted twice
    val requestId by rememberSaveable(toolId, generationId, contentUrl) { mutableStateOf(UUID.randomUUID().toString()) }
    // Holds whatever reportContent returns; non-null marks the report as sent and is shown to the
    // user after the # sign.
    var receipt by rememberSaveable(toolId, generationId, contentUrl) { mutableStateOf<String?>(null) }
    // Plain remember, so the error text and sending flag are not restored after recreation, unlike
    // the saveable fields above.
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    // The first value of each pair is stored in reason and sent to the API; the second is only the
    // visible label.
    val options = listOf(
        "sexual_content" to "Sexual content",
        "child_safety" to "Child safety",
        "hate_harassment" to "Hate or harassment",
        "violence" to "Violence",
        "self_harm" to "Self-harm",
        "deceptive_content" to "Deceptive or misleading",
        "other" to "Other offensive content"
    )
    // Details become mandatory only when nothing identifies the content, for example both
    // generationId and contentUrl null or blank gives true.
    val requiresDetails = generationId.isNullOrBlank() && contentUrl.isNullOrBlank()
    // Reopening clears an error left from an earlier failed attempt.
    TextButton(onClick = { open = true; error = null }) {
        Icon(Icons.Default.Flag, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(if (receipt == null) "Report content" else "Report received")
    }
    // Outside taps and back are ignored while sending, so the dialog stays until the request
    // finishes.
    if (open) AlertDialog(
        onDismissRequest = { if (!sending) open = false },
        confirmButton = {
            if (receipt != null) {
                TextButton(onClick = { open = false }) { Text("Done") }
            } else {
                // Send is enabled only with a reason and, when details are required, at least 10
                // trimmed characters; "  too short " trims to 9 and keeps it disabled.
                val ready = !sending &&
                    reason.isNotBlank() &&
                    (!requiresDetails || details.trim().length >= 10)
                TextButton(
                    enabled = ready,
                    onClick = {
                        scope.launch {
                            // Setting sending first makes ready false, which disables Send and
                            // blocks a second tap while the call is in flight.
                            sending = true; error = null
                            // Any thrown exception becomes the error text, falling back to a fixed
                            // message when the exception has no message.
                            runCatching {
                                // Null ids are sent as empty strings, and the same requestId is
                                // reused on each retry of this report.
                                PixelApi.reportContent(
                                        UserStore.apiKey(context),
                                        requestId = requestId,
                                        toolId = toolId,
                                        reason = reason,
                                        generationId = generationId.orEmpty(),
                                        contentUrl = contentUrl.orEmpty(),
                                        details = details.trim()
                                )
                            }.onSuccess { receipt = it }
                                .onFailure { error = it.message ?: "Could not send the report." }
                            // Runs after both success and failure, re-enabling the controls so a
                            // failed report can be retried.
                            sending = false
                        }
                    }
                ) {
                    Text(if (sending) "Sending" else "Send")
                }
            }
        },
        dismissButton = {
            if (receipt == null) {
                TextButton(enabled = !sending, onClick = { open = false }) { Text("Close") }
            }
        },
        title = { Text(if (receipt == null) "Report offensive content" else "Report received") },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // The receipt state replaces the whole form, so reason, details and error are no
                // longer shown.
                if (receipt != null) Text(
                    "Thank you. Your report #$receipt has been saved for moderation review."
                ) else {
                    Text(
                        "Tell us what is wrong. This sends a report to our moderation team without leaving Lensora. Reporting is free."
                    )
                    Spacer(Modifier.height(8.dp))
                    // The whole row is the selectable target with a radio role, giving each option
                    // at least a 48dp touch area.
                    options.forEach { (value, label) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = reason == value,
                                    enabled = !sending,
                                    role = Role.RadioButton,
                                    onClick = { reason = value }
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null so taps are handled only by the row's selectable
                            // modifier, not twice.
                            RadioButton(
                                selected = reason == value,
                                onClick = null,
                                enabled = !sending
                            )
                            Text(label, Modifier.padding(start = 8.dp))
                        }
                    }
                    // The label follows the same requiresDetails rule that gates the Send button.
                    OutlinedTextField(
                        value = details,
                        onValueChange = { details = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sending,
                        label = {
                            Text(
                                if (requiresDetails) {
                                    "Details (at least 10 characters)"
                                } else {
                                    "Details (optional)"
                                }
                            )
                        },
                        maxLines = 4,
                        minLines = 2
                    )
                    Text(
                        "We send your account reference, selected reason and details, plus this result's reference when available. We use reports to improve content filtering.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Shown only in the form state, below the notice, until the next send or
                    // reopen clears it.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    )
}
