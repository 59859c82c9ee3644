/*
 * Callback for ToolSearchBar that stores each edited text straight into the shared query state,
 * which recomposes its readers.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class SearchQueryChangeHandler(
    private val query: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(newQuery: String) {
        query.value = newQuery
    }
}
