/*
 * Failure categories that AiBackendClient assigns to each AiBackendException it throws.
 */
package com.pelvonor.ivdrugs

enum class AiBackendErrorKind {
    NETWORK,
    BUSY,
    UNAVAILABLE,
    INVALID_RESPONSE
}
