package dev.pixelapi.lensora

import androidx.navigation.NavHostController

/** Pops the whole backstack to root and navigates to the home screen. */
internal fun navigateHome(nav: NavHostController) {
    // Clearing to root makes home the only entry above the root, so Back leaves the graph.
    nav.navigate("home", PopUpToRootBuilder)
}
