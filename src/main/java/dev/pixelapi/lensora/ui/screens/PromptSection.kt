/*
 * Renders the fourth form step: a heading, a multi-line text field bound two-way to the caller's
 * prompt state, and a small grey hint line. The caller owns the text, and each keystroke writes
 * into prompt, whose new value flows back into the field on recomposition.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 4. Free-text prompt describing the look, with a note on the automatic enhancement. */
@Composable
internal fun ColumnScope.PromptSection(prompt: MutableState<String>) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("4. Describe the look", fontWeight = FontWeight.SemiBold)
        // The field only shows prompt.value, so dropping the onValueChange write would freeze it
        // as the user types; heightIn and minLines keep it at least 80dp and two lines tall even
        // when empty.
        OutlinedTextField(
            value = prompt.value,
            onValueChange = { prompt.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
            placeholder = { Text("How should the video look?") },
            minLines = 2,
        )
        // Muted 11sp note so the hint reads as secondary to the input above it.
        Text(
            "We auto-enhance your prompt and keep everyone's identity — no need to mention it.",
            fontSize = 11.sp,
            color = Color(0xFF94A3B8),
        )
    }
}
