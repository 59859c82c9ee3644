/*
 * Lazy-list item that binds ToolSearchBar to a shared query state, showing its current value and
 * writing edits back through SearchQueryChangeHandler.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SearchBarItem(
    private val query: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // remember keeps one handler for this call site, so recomposition passes the same callback
        // object rather than building a new one each time.
        ToolSearchBar(
            query = query.value,
            onQueryChange = remember { SearchQueryChangeHandler(query = query) }
        )
    }
}
