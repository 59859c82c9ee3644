/*
 * Renders a background-music picker whose values all live in caller-owned MutableState holders. A
 * row of three buttons sets musicMode to "none", "upload" or "youtube", and the selected button is
 * drawn with filled colors. The mode then decides what appears below: an audio picker button, a
 * URL field, or neither. Any mode other than "none" also shows a start-offset field. Because
 * musicMode.value is read during composition, a tap recomposes the section.
 */
package dev.pixelapi.lensora.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * musicUri is only read here, so the upload button's label changes only when code outside this
 * function sets it.
 */
@Composable
fun ColumnScope.MusicSectionContent(
    musicMode: MutableState<String>,
    musicPicker: ManagedActivityResultLauncher<String, Uri?>,
    musicUri: MutableState<Uri?>,
    youtubeUrl: MutableState<String>,
    musicStart: MutableState<String>
) { Column(Modifier.padding(14.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
    Text("5. Background music (optional)", fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
        listOf("none" to "None", "upload" to "Upload", "youtube" to "YouTube").forEach { (mode, label) ->
            OutlinedButton(
                onClick = { musicMode.value = mode },
                colors = if (musicMode.value == mode) androidx.compose.material3.ButtonDefaults.buttonColors() else androidx.compose.material3.ButtonDefaults.outlinedButtonColors(),
                contentPadding = PaddingValues(12.dp, 6.dp)
            ) { Text(label, fontSize = 12.sp) }
        }
    }
    // Changing the mode only hides fields; it leaves musicUri, youtubeUrl and musicStart as they
    // were.
    if (musicMode.value == "upload") {
        OutlinedButton(onClick = { musicPicker.launch("audio/*") }) { Text(if (musicUri.value == null) "Choose audio…" else "✓ audio selected") }
    } else if (musicMode.value == "youtube") {
        OutlinedTextField(
            value = youtubeUrl.value,
            onValueChange = { youtubeUrl.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("https://www.youtube.com/watch?v=…") },
            singleLine = true
        )
    }
    // Each edit keeps only digit characters, so pasting "1:30" stores "130". Negative or decimal
    // offsets cannot be entered, but the field can still be empty.
    if (musicMode.value != "none") OutlinedTextField(
        value = musicStart.value,
        onValueChange = { musicStart.value = it.filter { c -> c.isDigit() } },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Start offset (sec)") },
        singleLine = true
    )
} }
