/*
 * Shows a centered blocking message for users kept out of the age-gated tools: a lock icon, a
 * heading, an explanation and one button that leaves through the caller's onBack callback.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The screen holds no state of its own; leaving it depends entirely on onBack, which the button
 * receives unchanged.
 */
@Composable
fun AgeRestrictedScreen(onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and the heading carries the meaning.
        Icon(
            imageVector = Icons.Outlined.Lock,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        // The spacers set the vertical rhythm: 24dp under the icon, 12dp between the heading and
        // the body, and 28dp before the button.
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Available to ages 18+",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(Modifier.height(12.dp))
        // onSurfaceVariant keeps this longer explanation visually secondary to the heading above
        // it.
        Text(
            text = "To follow Texas law (the App Store Accountability Act), Lensora's AI photo tools are " +
                "available only to verified adults. If you're 18 or older and seeing this, your age may " +
                "not be verified yet — check your Google Account age settings, or ask a parent/guardian " +
                "to approve.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(28.dp))
        Button(onClick = onBack) { Text("Back to the app") }
    }
}
