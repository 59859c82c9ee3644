/*
 * Navigates to tool/<id>, so id abc yields route tool/abc.
 */
package dev.pixelapi.lensora

import androidx.navigation.NavHostController

class OpenToolAction(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(id: String) = nav.navigate("tool/${id}")
}
