package com.pelvonor.ivdrugs

import java.util.UUID

/**
 * id takes part in data-class equality, so otherwise identical drugs are unequal unless ids match.
 */
data class Drug(
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val doseUnit: String,
    val rateUnit: Int,
    val drugAmount: Double,
    val volume: Double,
    val drugUnit: Int,
    val defaultDose: Double,
    val reference: String,
    var favorite: Boolean = false
)
