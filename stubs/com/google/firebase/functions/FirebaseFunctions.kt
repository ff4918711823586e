// Stand-in for Firebase Cloud Functions (firebase-functions), which no registry here serves. The
// app's AI service is not rebuilt: callables are answered here. The explain callable replies from
// the request it is given; the error-report callable keeps what it received; any other name fails
// with NOT_FOUND. A call fails, or answers otherwise, only when a test's own call asks for it.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFunctions private constructor(val region: String) {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    class HttpsCallableReference internal constructor(private val name: String) {
        // The call is answered in process. It returns an already completed Task built from the
        // one-time answer set through answerNextCall, or else from serve, and anything either
        // throws becomes a failed Task. The library instead sends the data to the deployed
        // function over HTTPS and completes later.
        fun call(data: Any?): Task<HttpsCallableResult> = try {
            val answer = nextAnswer?.also { nextAnswer = null } ?: { request -> serve(name, request) }
            Tasks.forResult(HttpsCallableResult(answer(data)))
        } catch (exception: Exception) {
            Tasks.forException(exception)
        }
    }

    companion object {
        /** The model the explain callable names in its replies. */
        const val MODEL = "stand-in-explainer"

        private val instances = HashMap<String, FirebaseFunctions>()
        private var nextAnswer: ((Any?) -> Any?)? = null

        /** The error reports received, oldest first. */
        @JvmStatic
        val receivedReports = mutableListOf<Map<*, *>>()

        /**
         * No initialized FirebaseApp is needed here, whereas the library throws without one.
         */
        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions =
            instances.getOrPut(region) { FirebaseFunctions(region) }

        /** A test's own call: the next call answers with what [answer] returns, or fails with what it throws. */
        @JvmStatic
        fun answerNextCall(answer: (Any?) -> Any?) {
            nextAnswer = answer
        }

        /** A test's own call: forgets the received reports and any answer still set for the next call. */
        @JvmStatic
        fun reset() {
            nextAnswer = null
            receivedReports.clear()
        }

        /** A test's own call: the next call fails with [code]. */
        @JvmStatic
        fun failNextCall(code: FirebaseFunctionsException.Code) = answerNextCall {
            throw FirebaseFunctionsException(code.name, code, null)
        }

        private fun serve(name: String, data: Any?): Any? {
            val request = data as? Map<*, *>
                ?: throw FirebaseFunctionsException("INVALID_ARGUMENT", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null)
            val drug = (request["drugName"] as? String).orEmpty()
            return when (name) {
                "openAiExplainV2" -> mapOf(
                    "requestId" to request["requestId"],
                    "model" to MODEL,
                    "text" to "${request["calculationType"]} calculation${if (drug.isBlank()) "" else " for $drug"}: " +
                        "${entries(request["inputs"])} give ${entries(request["results"])}."
                )
                "submitErrorReport" -> {
                    receivedReports.add(request)
                    mapOf("received" to true)
                }
                else -> throw FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null)
            }
        }

        private fun entries(list: Any?): String = (list as? List<*>).orEmpty().joinToString("; ") {
            val entry = it as Map<*, *>
            "${entry["label"]} ${entry["value"]} ${entry["unit"]}".trim()
        }
    }
}
