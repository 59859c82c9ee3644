package dev.pixelapi.lensora.tools

/** What kind of result a tool produces. */
sealed class ResultKind {
    /** Text result read from the given JSON key. */
    data class TextJson(val key: String = "caption") : ResultKind()
    /**
     * Singletons, since these kinds carry no data; only TextJson needs a key.
     */
    object Image : ResultKind()
    object Audio : ResultKind()
    object Model3D : ResultKind()
    object Video : ResultKind()
}
