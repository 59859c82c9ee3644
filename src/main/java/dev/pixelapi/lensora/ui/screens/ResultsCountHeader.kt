/*
 * Lazy-list header item that states, in small bold text, how many tools matched the search query.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.pixelapi.lensora.tools.Tool

/**
 * query is shown as given inside curly quotes; the count comes from results.size.
 */
internal class ResultsCountHeader(
    private val results: List<Tool>,
    private val query: String
) {
    /**
     * results and query are fixed at construction, so showing a different search needs a new
     * header instance.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The plural suffix is dropped only when size is exactly 1, so 0 matches gives "0 results"
        // and 1 gives "1 result".
        Text(
            text = "${results.size} result${if (results.size == 1) "" else "s"} for \u201c$query\u201d",
            modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
