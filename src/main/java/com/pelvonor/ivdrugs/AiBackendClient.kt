/*
 * Calls two Firebase callable functions as an anonymously signed-in user. explain sends a
 * calculation request and checks the reply, while sendErrorReport forwards a report and ignores
 * the reply. Both first run ensureAnonymousUser, which signs in under a mutex shared by the
 * instance. explain turns each call failure into an AiBackendException with a kind, but a
 * cancelled coroutine gets its cancellation instead. It also rejects replies whose text or model
 * is blank or whose requestId differs from the request's.
 */
package com.pelvonor.ivdrugs

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

class AiBackendClient(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val functions: FirebaseFunctions = FirebaseFunctions.getInstance(FUNCTIONS_REGION)
) {

    /**
     * The suppression covers the cast of result.data to Map<String, Any?> below, whose key and
     * value types cannot be checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun explain(request: AiExplainRequest): AiExplainResponse {
        // Signing in comes first, so a sign-in failure is thrown as AiBackendException before the
        // callable is reached.
        ensureAnonymousUser()
        val result = try {
            functions
                .getHttpsCallable(FUNCTION_NAME)
                .call(request.toWireMap())
                .await()
        } catch (exception: FirebaseFunctionsException) {
            // For example, RESOURCE_EXHAUSTED becomes BUSY, DEADLINE_EXCEEDED becomes NETWORK, and
            // PERMISSION_DENIED falls to UNAVAILABLE.
            val kind = when (exception.code) {
                FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED -> AiBackendErrorKind.BUSY
                FirebaseFunctionsException.Code.DEADLINE_EXCEEDED,
                FirebaseFunctionsException.Code.UNAVAILABLE -> AiBackendErrorKind.NETWORK
                else -> AiBackendErrorKind.UNAVAILABLE
            }
            throw AiBackendException(kind, "Unable to reach the AI service.", exception)
        } catch (exception: Exception) {
            // A cancelled caller stays cancelled. Any other failure, such as a task or timeout
            // error, is reported as NETWORK.
            currentCoroutineContext().ensureActive()
            throw AiBackendException(AiBackendErrorKind.NETWORK, "Unable to reach the AI service.", exception)
        }
        // Any payload that is not a map, null included, is an invalid response; trimming makes
        // text of only whitespace count as blank.
        val data = result.data as? Map<String, Any?> ?: throw invalidResponse()
        val text = (data["text"] as? String)?.trim().orEmpty()
        val requestId = data["requestId"] as? String
        val model = (data["model"] as? String)?.trim().orEmpty()
        // The backend must echo the request id of this call.
        if (text.isBlank() || requestId != request.requestId || model.isBlank()) {
            // A missing requestId is null, which never equals the request's non-null id, so it
            // also ends here.
            throw invalidResponse()
        }
        return AiExplainResponse(text = text, requestId = requestId, model = model)
    }

    /**
     * Sends an error report through its own callable, signed in like explain; failures are thrown
     * as they come.
     */
    suspend fun sendErrorReport(calculatorName: String, inputs: String, result: String, email: String, comment: String) {
        ensureAnonymousUser()
        // Completing without an exception is the only sign of success, since the returned data is
        // not read.
        functions
            .getHttpsCallable(REPORT_FUNCTION_NAME)
            .call(
                mapOf(
                    "calculatorName" to calculatorName,
                    "inputs" to inputs,
                    "result" to result,
                    "email" to email,
                    "comment" to comment
                )
            )
            .await()
    }

    /**
     * The check outside the lock skips locking once a user exists; the check inside stops queued
     * callers from signing in again.
     */
    private suspend fun ensureAnonymousUser() {
        if (auth.currentUser != null) {
            return
        }
        signInMutex.withLock {
            // Another caller may have signed in while this one waited for the lock.
            if (auth.currentUser != null) {
                return
            }
            val user = try {
                auth.signInAnonymously().await().user
            } catch (exception: Exception) {
                currentCoroutineContext().ensureActive()
                throw AiBackendException(
                    AiBackendErrorKind.NETWORK,
                    "Unable to authenticate with the AI service.",
                    exception
                )
            }
            // A sign-in task that completes without a user is reported as UNAVAILABLE, not
            // NETWORK, because no exception was thrown.
            if (user == null) {
                throw AiBackendException(
                    AiBackendErrorKind.UNAVAILABLE,
                    "Unable to authenticate with the AI service."
                )
            }
        }
    }

    private fun invalidResponse(): AiBackendException = AiBackendException(
        AiBackendErrorKind.INVALID_RESPONSE,
        "The AI service returned an invalid response."
    )

    /**
     * The lock belongs to each instance, so sign-ins are serialized only among calls on the same
     * AiBackendClient.
     */
    private val signInMutex = Mutex()

    /**
     * The callables are looked up in this region by these names; explain and sendErrorReport each
     * use one name.
     */
    private companion object {
        const val FUNCTIONS_REGION = "us-central1"
        const val FUNCTION_NAME = "openAiExplainV2"
        const val REPORT_FUNCTION_NAME = "submitErrorReport"
    }
}
