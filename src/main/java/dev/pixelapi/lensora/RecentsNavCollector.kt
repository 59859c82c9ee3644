package dev.pixelapi.lensora

import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.FlowCollector

internal class RecentsNavCollector(
    private val nav: NavHostController
) : FlowCollector<String> {

    /**
     * The emitted value is ignored; every emission opens recents.
     */
    override suspend fun emit(value: String) {
        nav.navigate("recents")
    }
}
