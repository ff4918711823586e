/*
 * Builds a dose explanation request from the shared calculator state, sends it to the AI backend,
 * and writes the reply or an error message back into shared UI state. Small private getters and
 * setters read and write the Compose states. The main suspend function collects the inputs, calls
 * explain, and only on success increments and persists the daily usage count. The caller passes in
 * the count it has already read, so the stored value is dailyCount + 1 and is not a fresh read.
 * The loading flag is cleared on every exit through finally.
 */
package com.pelvonor.ivdrugs

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.Locale

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Each getter reads one state's current value at call time, so the request reflects the fields as
 * they are when the coroutine reaches that line.
 */
private fun getSelectedDrug(state: MutableState<Drug?>) = state.value

private fun getWeightText(state: MutableState<String>) = state.value

private fun isBodyWeightKg(state: MutableState<Boolean>) = state.value

private fun getDrugAmountText(state: MutableState<String>) = state.value

private fun getDrugUnit(state: MutableIntState) = state.intValue

private fun getVolumeText(state: MutableState<String>) = state.value

private fun getDoseText(state: MutableState<String>) = state.value

private fun getDoseUnit(state: MutableState<String>) = state.value

private fun getInfusionRateText(state: MutableState<String>) = state.value

private fun setAiResponse(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun setAiModelName(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun setCurrentDailyUsage(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setAiLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Asks the AI backend to explain the dose calculation and records the daily usage count.
internal suspend fun doseViewRequestAiExplanation(
    aiBackendClient: AiBackendClient,
    rateUnits: List<String>,
    rateUnit: MutableIntState,
    dailyCount: Int,
    preferencesManager: PreferencesManager,
    today: String,
    context: Context,
    selectedDrugDelegate: MutableState<Drug?>,
    drugUnits: List<String>,
    weightTextDelegate: MutableState<String>,
    bodyWeightIsKgDelegate: MutableState<Boolean>,
    drugAmountTextDelegate: MutableState<String>,
    drugUnitDelegate: MutableIntState,
    volumeTextDelegate: MutableState<String>,
    doseTextDelegate: MutableState<String>,
    doseUnitDelegate: MutableState<String>,
    infusionRateTextDelegate: MutableState<String>,
    aiResponseDelegate: MutableState<String?>,
    aiModelNameDelegate: MutableState<String?>,
    currentDailyUsageDelegate: MutableIntState,
    isAiLoadingDelegate: MutableState<Boolean>
) {
    try {
        val drug = getSelectedDrug(selectedDrugDelegate)
        val inputs = mutableListOf<AiExplainEntry>()
        // Weight is optional, so a blank field leaves the entry out. The unit follows the toggle:
        // 70 with the kg toggle off is sent as 70 lb.
        if (getWeightText(weightTextDelegate).isNotBlank()) {
            inputs.add(
                AiExplainEntry(
                    "Patient weight",
                    getWeightText(weightTextDelegate),
                    if (isBodyWeightKg(bodyWeightIsKgDelegate)) "kg" else "lb"
                )
            )
        }
        // The drug unit state is an index into drugUnits. An index outside that list throws and
        // ends in the generic catch, which shows the suspended message. Amount, volume and dose
        // are added even when blank.
        inputs.add(
            AiExplainEntry(
                "Drug amount",
                getDrugAmountText(drugAmountTextDelegate),
                drugUnits[getDrugUnit(drugUnitDelegate)]
            )
        )
        inputs.add(AiExplainEntry("Solution volume", getVolumeText(volumeTextDelegate), "ml"))
        inputs.add(
            AiExplainEntry(
                "Prescribed dose",
                getDoseText(doseTextDelegate),
                getDoseUnit(doseUnitDelegate)
            )
        )
        // With no selected drug, the name is sent empty. rateUnit indexes rateUnits under the same
        // range rule as the drug unit.
        val request = AiExplainRequest(
            calculationType = AiCalculationType.DOSE,
            locale = Locale.getDefault().toLanguageTag(),
            drugName = drug?.name ?: "",
            inputs = inputs,
            results = listOf(
                AiExplainEntry(
                    "Calculated infusion rate",
                    getInfusionRateText(infusionRateTextDelegate),
                    rateUnits[rateUnit.intValue]
                )
            )
        )
        // explain suspends here. If it throws, none of the writes below it in this block happen.
        val explanation = aiBackendClient.explain(request)
        setAiResponse(aiResponseDelegate, explanation.text)
        setAiModelName(aiModelNameDelegate, explanation.model)
        // Usage is counted only after a successful reply. For example, dailyCount 2 stores 3 under
        // ai_daily_usage_count together with today's date, and the same 3 is set in the UI state.
        val updatedCount = dailyCount + 1
        preferencesManager.saveString("ai_last_usage_date", today)
        preferencesManager.saveInt("ai_daily_usage_count", updatedCount)
        setCurrentDailyUsage(currentDailyUsageDelegate, updatedCount)
    } catch (e: AiBackendException) {
        // Each backend failure kind maps to its own localized message. This when has no else
        // branch, so it must cover every AiBackendErrorKind value.
        val message = when (e.kind) {
            AiBackendErrorKind.NETWORK -> context.getString(R.string.ai_network_error)
            AiBackendErrorKind.BUSY -> context.getString(R.string.ai_service_busy)
            AiBackendErrorKind.UNAVAILABLE -> context.getString(R.string.ai_service_suspended)
            AiBackendErrorKind.INVALID_RESPONSE -> context.getString(R.string.ai_no_response)
        }
        setAiResponse(aiResponseDelegate, message)
    } catch (_: Exception) {
        // Any other exception shows the service-suspended message; a cancelled request stays
        // cancelled and writes none.
        currentCoroutineContext().ensureActive()
        setAiResponse(aiResponseDelegate, context.getString(R.string.ai_service_suspended))
    } finally {
        // Runs on success, error and cancellation alike, so the loading indicator is cleared even
        // when ensureActive rethrows.
        setAiLoading(isAiLoadingDelegate, false)
    }
}
