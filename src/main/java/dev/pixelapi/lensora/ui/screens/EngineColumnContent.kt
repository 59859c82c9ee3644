/*
 * Renders a row of restyle engines as buttons tied to one shared string state that holds the
 * chosen engine's id. A click writes that engine's id into engineKindState. Recomposition then
 * gives filled colors to the button whose id matches.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.pixelapi.lensora.network.PixelApi

@Composable
internal fun ColumnScope.EngineColumnContent(
    availEngines: List<PixelApi.VfxEngine>,
    engineKindState: MutableState<String>,
) {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Restyle engine", fontWeight = FontWeight.SemiBold)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            availEngines.forEach { e ->
                val selected = e.id == engineKindState.value
                OutlinedButton(
                    onClick = remember(e) { { engineKindState.value = e.id } },
                    colors = if (selected) {
                        ButtonDefaults.buttonColors()
                    } else {
                        ButtonDefaults.outlinedButtonColors()
                    },
                ) { Text(e.label) }
            }
        }
        Text(
            "Different engines interpret your prompt differently — try another if one struggles with your clip.",
            color = Color(0xFF94A3B8),
            fontSize = 11.sp,
        )
    }
}
