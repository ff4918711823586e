/*
 * Parses and formats clinical numbers and computes infusion drug amounts; bad or out-of-range
 * input returns null, false or an empty string instead of throwing.
 */
package com.pelvonor.ivdrugs

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

internal fun String.toClinicalDoubleOrNull(): Double? {
    // Trimming and swapping the comma for a dot lets "1,5" parse as 1.5.
    val normalized = trim().replace(',', '.')
    val parsed = normalized.toDoubleOrNull()

    return parsed?.takeIf { it.isFinite() }
}

internal fun isPositiveClinicalValue(value: String): Boolean {
    // Unparseable text counts as 0.0, so it is never positive.
    return (value.toClinicalDoubleOrNull() ?: 0.0) > 0.0
}

internal fun formatClinicalValue(value: Double): String {
    if (!value.isFinite()) return ""
    if (value == 0.0) return "0"

    // Smaller magnitudes keep more decimals: 0.004567 gives "0.0046", 0.12345 gives "0.123",
    // 150.25 gives "150.3".
    val decimals = when {
        abs(value) < 0.01 -> 4
        abs(value) < 1.0 -> 3
        abs(value) < 100.0 -> 2
        else -> 1
    }

    // Optional "#" digits drop trailing zeros, and US symbols keep a dot as the decimal point on
    // any device locale.
    val pattern = "0." + "#".repeat(decimals)
    val formatter = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).apply {
        roundingMode = RoundingMode.HALF_UP
        isGroupingUsed = false
    }

    return formatter.format(value)
}

internal fun isLowFlowRate(rateMlHr: Double): Boolean {
    return rateMlHr.isFinite() && rateMlHr > 0.0 && rateMlHr < 0.1
}

internal fun calculateRequiredStockVolumeMl(
    desiredDrugAmountMg: Double,
    stockConcentrationMgMl: Double
): Double? {
    // A zero amount is allowed and yields 0.0, but the concentration must be above zero for the
    // division.
    if (
        !desiredDrugAmountMg.isFinite() ||
        desiredDrugAmountMg < 0.0 ||
        !stockConcentrationMgMl.isFinite() ||
        stockConcentrationMgMl <= 0.0
    ) {
        return null
    }

    return desiredDrugAmountMg / stockConcentrationMgMl
}

internal fun calculateMethod3DrugAmountMg(
    dose: Double,
    doseUnit: String,
    bodyWeightKg: Double,
    totalVolumeMl: Double,
    rateMlHr: Double
): Double? {
    if (
        !dose.isFinite() ||
        dose <= 0.0 ||
        !totalVolumeMl.isFinite() ||
        totalVolumeMl <= 0.0 ||
        !rateMlHr.isFinite() ||
        rateMlHr <= 0.0
    ) {
        return null
    }

    // Weight is checked only for per-kg units, and the other units ignore it.
    if (doseUnit.contains("/kg/") && (!bodyWeightKg.isFinite() || bodyWeightKg <= 0.0)) {
        return null
    }

    // For example, 500 ml at 25 ml/hr lasts 20 hours, so 5 μg/kg/min for 70 kg gives 0.005 × 70 ×
    // 20 × 60 = 420 mg.
    val hoursPerBag = totalVolumeMl / rateMlHr

    // Per-minute doses are multiplied by 60 and μg doses divided by 1000, while an unlisted unit
    // or a non-finite product returns null.
    return when (doseUnit) {
        "mg/hr" -> dose * hoursPerBag
        "mg/min" -> dose * hoursPerBag * 60.0
        "\u03bcg/hr" -> (dose / 1000.0) * hoursPerBag
        "\u03bcg/min" -> (dose / 1000.0) * hoursPerBag * 60.0
        "mg/kg/hr" -> dose * bodyWeightKg * hoursPerBag
        "mg/kg/min" -> dose * bodyWeightKg * hoursPerBag * 60.0
        "\u03bcg/kg/hr" -> (dose / 1000.0) * bodyWeightKg * hoursPerBag
        "\u03bcg/kg/min" -> (dose / 1000.0) * bodyWeightKg * hoursPerBag * 60.0
        "unit/hr" -> dose * hoursPerBag
        "unit/min" -> dose * hoursPerBag * 60.0
        "unit/kg/hr" -> dose * bodyWeightKg * hoursPerBag
        "unit/kg/min" -> dose * bodyWeightKg * hoursPerBag * 60.0
        else -> null
    }?.takeIf { it.isFinite() }
}

/**
 * JvmName keeps this and the extension form from compiling to the same static JVM signature.
 */
@JvmName("clinicalDoubleOrNull") internal fun toClinicalDoubleOrNull(text: String): Double? = text.toClinicalDoubleOrNull()

@JvmName("isPositiveClinical") internal fun String.isPositiveClinicalValue(): Boolean = isPositiveClinicalValue(this)

internal fun formatClinicalValue(value: Float): String = formatClinicalValue(value.toDouble())
