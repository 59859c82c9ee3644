/*
 * Makes popUpTo remove its target entry too; HomeOptions uses it.
 */
package dev.pixelapi.lensora

import androidx.navigation.PopUpToBuilder

object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpToBuilder: PopUpToBuilder) {
        popUpToBuilder.inclusive = true
    }
}
