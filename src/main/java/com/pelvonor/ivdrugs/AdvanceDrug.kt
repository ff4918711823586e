/*
 * Holds one drug's stock amount, volume and unit, its concentration and dose targets, infusion
 * settings and a reference, each record keyed by a random UUID.
 */
package com.pelvonor.ivdrugs

import java.util.UUID

data class AdvanceDrug(
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val drugAmount: Double,
    val volume: Double,
    val drugUnit: Int,
    val desiredConcentration: Double,
    val desiredDrugAmount: Double,
    val desiredVolume: Double,
    val desiredWeightDose: Double,
    val desiredConcentrationUnit: Int,
    var desiredCalculationMethod: Int,
    val dose: Double,
    val doseUnit: String,
    val infusionRate: Double,
    val rateUnit: Int,
    val dropFactor: Int,
    val reference: String,

    var favorite: Boolean = false
)
