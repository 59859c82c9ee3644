package dev.pixelapi.lensora

import androidx.navigation.NavHostController

/** Navigates to the tool route for [slug]. */
internal class NavigateToTool(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(slug: String) {
        // The slug is put into the route unescaped, so it must match the tool route pattern.
        nav.navigate("tool/$slug")
    }
}
