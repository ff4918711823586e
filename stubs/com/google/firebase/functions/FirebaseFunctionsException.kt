// Stand-in for firebase-functions' FirebaseFunctionsException (no registry here serves the
// library): a failed callable with its status code.
package com.google.firebase.functions

import com.google.firebase.FirebaseException

class FirebaseFunctionsException(
    message: String,
    val code: Code,
    val details: Any?,
    cause: Throwable? = null
) : FirebaseException(message) {
    init {
        cause?.let { initCause(it) }
    }

    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }
}
