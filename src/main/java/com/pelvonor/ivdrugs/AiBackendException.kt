/*
 * Failure from AiBackendClient carrying its AiBackendErrorKind and the underlying cause, if any.
 */
package com.pelvonor.ivdrugs

class AiBackendException(
    val kind: AiBackendErrorKind,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
