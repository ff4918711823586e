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
) {
    // The built-in and legacy lists use the older field names. drugConc and isCustom are not
    // stored, and the rate unit starts at ml/hr.
    constructor(drugName: String, unit: String, drugConc: Int, ampVol: Double, bagVol: Double, defaultPumpRate: Double,
                selectedBagType: Int, reference: String, isCustom: Boolean) :
        this(name = drugName, doseUnit = unit, rateUnit = 0, drugAmount = ampVol, volume = bagVol,
            drugUnit = selectedBagType, defaultDose = defaultPumpRate, reference = reference)
}
