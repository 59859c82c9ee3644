package dev.pixelapi.lensora.network

/** Outcome of checking a pasted key against the live API. */
enum class ApiKeyValidationResult {
    /** 2xx — key is valid. */
    Accepted,

    /** 401 — the server says this key is wrong. Only this outcome may read as rejection. */
    Rejected,

    /** Anything else (other status or no response). Says nothing about the key. */
    Unavailable,
}
