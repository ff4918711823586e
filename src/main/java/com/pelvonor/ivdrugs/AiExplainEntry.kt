/*
 * One labeled value with an optional unit, sent as a string map.
 */
package com.pelvonor.ivdrugs

data class AiExplainEntry(
    val label: String,
    val value: String,
    val unit: String = ""
)
