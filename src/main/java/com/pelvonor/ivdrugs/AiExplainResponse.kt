/*
 * Carries explanation text together with its request id and model name.
 */
package com.pelvonor.ivdrugs

data class AiExplainResponse(
    val text: String,
    val requestId: String,
    val model: String
)
