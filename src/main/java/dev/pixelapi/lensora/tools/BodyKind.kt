/*
 * Two-valued enum separating a multipart request body from a JSON one.
 */
package dev.pixelapi.lensora.tools

enum class BodyKind { MULTIPART, JSON }
