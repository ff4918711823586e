/*
 * Describes a calculation for the explain callable and builds the nested map that Firebase sends,
 * with every entry turned into a string map.
 */
package com.pelvonor.ivdrugs

import java.util.UUID

/**
 * Each instance gets a fresh random UUID unless one is given, and copy() keeps it, so
 * AiBackendClient can match it against the reply.
 */
data class AiExplainRequest(
    val calculationType: AiCalculationType,
    val locale: String,
    val drugName: String,
    val inputs: List<AiExplainEntry>,
    val results: List<AiExplainEntry>,
    val requestId: String = UUID.randomUUID().toString()
) {
    internal fun toWireMap(): Map<String, Any> = mapOf(
        "schemaVersion" to 1,
        "requestId" to requestId,
        "calculationType" to calculationType.wireValue,
        "locale" to locale,
        "drugName" to drugName,
        "inputs" to inputs.map { it.toWireMap() },
        "results" to results.map { it.toWireMap() }
    )
}

/**
 * Every entry yields all three keys, so unit is sent even when left at its default.
 */
private fun AiExplainEntry.toWireMap(): Map<String, String> = mapOf(
    "label" to label,
    "value" to value,
    "unit" to unit
)
