/*
 * Holds one wedding preset: an id, a label and a note.
 */
package dev.pixelapi.lensora.ui.screens

internal data class WeddingPreset(val id: String, val label: String, val note: String)
