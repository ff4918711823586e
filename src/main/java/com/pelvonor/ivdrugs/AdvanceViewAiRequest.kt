/*
 * Sends the advanced dilution calculation to the AI backend and shows the explanation it returns.
 * It reads the calculator's Compose state, builds labelled input and result entries whose content
 * depends on the chosen calculation method, and sends them with the device locale and drug name. A
 * success stores the reply and records one more AI use for today. A backend failure or any other
 * error shows a localised message instead, and the loading flag is cleared on every path.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun advanceViewAiRequest(
    aiBackendClient: AiBackendClient,
    dailyCount: Int,
    preferencesManager: PreferencesManager,
    today: String,
    context: Context,
    selectedDrug: MutableState<AdvanceDrug?>,
    drugUnits: List<String>,
    calculationMethodOptions: List<String>,
    concentrationUnits: List<String>,
    rateUnits: List<String>,
    rateUnit: MutableIntState,
    drugAmountText: MutableState<String>,
    drugUnit: MutableIntState,
    volumeText: MutableState<String>,
    stockConcentration: MutableDoubleState,
    desiredCalculationMethod: MutableIntState,
    weightText: MutableState<String>,
    bodyWeightIsKg: MutableState<Boolean>,
    desiredWeightDoseText: MutableState<String>,
    desiredConcentrationText: MutableState<String>,
    desiredConcentrationUnit: MutableIntState,
    desiredDrugAmountText: MutableState<String>,
    doseText: MutableState<String>,
    doseUnit: MutableState<String>,
    infusionRateText: MutableState<String>,
    desiredVolumeText: MutableState<String>,
    needStockFluidVolumeText: MutableState<String>,
    needDiluteFluidVolumeText: MutableState<String>,
    aiResponse: MutableState<String>,
    currentDailyUsage: MutableIntState,
    isAiLoading: MutableState<Boolean>
) {
    // Every failure inside this block, including a bad index into the option or unit lists, ends
    // in one of the catch branches below, so the caller never sees an exception other than
    // cancellation.
    try {
        val locale = Locale.getDefault()
        val drugName = selectedDrug.value?.name.orEmpty()
        val inputs = buildList {
            add(AiExplainEntry("Stock drug amount", drugAmountText.value, drugUnits[drugUnit.intValue]))
            add(AiExplainEntry("Stock solution volume", volumeText.value, "ml"))
            add(AiExplainEntry("Stock concentration", formatClinicalValue(stockConcentration.doubleValue), "${drugUnits[drugUnit.intValue]}/ml"))
            // Method values start at 1, so they are shifted to a zero-based index: method 3 reads
            // calculationMethodOptions[2]. A method outside 1 to the list size throws and ends in
            // the generic catch.
            add(AiExplainEntry("Calculation method", calculationMethodOptions[desiredCalculationMethod.intValue - 1]))

            // Each method sends only the fields it uses. A method value other than 1, 2 or 3 adds
            // no method-specific entries.
            when (desiredCalculationMethod.intValue) {
                1 -> {
                    add(AiExplainEntry("Patient weight", weightText.value, if (bodyWeightIsKg.value) "kg" else "lb"))
                    add(AiExplainEntry("Target weight-based amount", desiredWeightDoseText.value, "${drugUnits[drugUnit.intValue]}/${if (bodyWeightIsKg.value) "kg" else "lb"}"))
                    add(AiExplainEntry("Target concentration", desiredConcentrationText.value, concentrationUnits[desiredConcentrationUnit.intValue]))
                }
                2 -> {
                    add(AiExplainEntry("Target drug amount", desiredDrugAmountText.value, drugUnits[drugUnit.intValue]))
                    add(AiExplainEntry("Target concentration", desiredConcentrationText.value, concentrationUnits[desiredConcentrationUnit.intValue]))
                }
                3 -> {
                    // Weight is optional only for method 3, so a blank weight is left out rather
                    // than sent empty.
                    if (weightText.value.isNotBlank()) {
                        add(AiExplainEntry("Patient weight", weightText.value, if (bodyWeightIsKg.value) "kg" else "lb"))
                    }
                    add(AiExplainEntry("Prescribed dose", doseText.value, doseUnit.value))
                    add(AiExplainEntry("Infusion rate", infusionRateText.value, rateUnits[rateUnit.intValue]))
                    add(AiExplainEntry("Final volume", desiredVolumeText.value, "ml"))
                }
            }
        }
        val results = buildList {
            add(AiExplainEntry("Required stock volume", needStockFluidVolumeText.value, "ml"))
            add(AiExplainEntry("Required diluent volume", needDiluteFluidVolumeText.value, "ml"))
            // For method 3 the final volume is already sent as an input, so it is not repeated
            // here as a calculated result.
            if (desiredCalculationMethod.intValue != 3) {
                add(AiExplainEntry("Calculated final volume", desiredVolumeText.value, "ml"))
            }
        }
        val response = aiBackendClient.explain(
            AiExplainRequest(
                AiCalculationType.ADVANCED,
                locale.toLanguageTag(),
                drugName,
                inputs,
                results
            )
        )
        aiResponse.value = response.text
        // Count this successful request against today's usage
        val nextUsage = dailyCount + 1
        preferencesManager.saveString("ai_last_usage_date", today)
        preferencesManager.saveInt("ai_daily_usage_count", nextUsage)
        currentDailyUsage.intValue = nextUsage
    } catch (error: AiBackendException) {
        // The when covers every error kind, so each backend failure gets its own localised
        // message.
        val message = when (error.kind) {
            AiBackendErrorKind.NETWORK -> context.getString(R.string.ai_network_error)
            AiBackendErrorKind.BUSY -> context.getString(R.string.ai_service_busy)
            AiBackendErrorKind.UNAVAILABLE -> context.getString(R.string.ai_service_suspended)
            AiBackendErrorKind.INVALID_RESPONSE -> context.getString(R.string.ai_no_response)
        }
        aiResponse.value = message
    } catch (_: Exception) {
        // A cancelled request stays cancelled and writes no message.
        currentCoroutineContext().ensureActive()
        aiResponse.value = context.getString(R.string.ai_service_suspended)
    } finally {
        // This runs on success, on failure and on cancellation, so the loading indicator always
        // stops.
        isAiLoading.value = false
    }
}
