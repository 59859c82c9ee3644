/*
 * Pushes recents, the same route that OpenRecentsAction also opens.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class OpenRecentsFromMenuAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate("recents")
}
