/*
 * Starts an AI request for the current calculator inputs, gated first by premium status and then
 * by a daily usage count kept in preferences. Non-premium users are sent to the subscription
 * screen instead. For premium users the stored count is read, and it counts as zero when its
 * stored date is not today. If the count has reached the limit, a long toast shows the count and
 * the limit. Otherwise the dialog opens in a loading state with an empty response, and
 * advanceViewAiRequest runs in a coroutine with the count, today's date and all calculator state.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Gathers every piece of calculator state the request needs, so the UI can pass a single
 * no-argument callback; currentDailyUsage is only passed on here, never read.
 */
internal class AiRequestAction(
    private val isPremiumUser: Boolean,
    private val onShowSubscription: () -> Unit,
    private val preferencesManager: PreferencesManager,
    private val aiDailyLimit: Int,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val showAiDialog: MutableState<Boolean>,
    private val isAiLoading: MutableState<Boolean>,
    private val aiResponse: MutableState<String>,
    private val aiBackendClient: AiBackendClient,
    private val selectedDrug: MutableState<AdvanceDrug?>,
    private val drugUnits: List<String>,
    private val calculationMethodOptions: List<String>,
    private val concentrationUnits: List<String>,
    private val rateUnits: List<String>,
    private val rateUnit: MutableIntState,
    private val drugAmountText: MutableState<String>,
    private val drugUnit: MutableIntState,
    private val volumeText: MutableState<String>,
    private val stockConcentration: MutableDoubleState,
    private val desiredCalculationMethod: MutableIntState,
    private val weightText: MutableState<String>,
    private val bodyWeightIsKg: MutableState<Boolean>,
    private val desiredWeightDoseText: MutableState<String>,
    private val desiredConcentrationText: MutableState<String>,
    private val desiredConcentrationUnit: MutableIntState,
    private val desiredDrugAmountText: MutableState<String>,
    private val doseText: MutableState<String>,
    private val doseUnit: MutableState<String>,
    private val infusionRateText: MutableState<String>,
    private val desiredVolumeText: MutableState<String>,
    private val needStockFluidVolumeText: MutableState<String>,
    private val needDiluteFluidVolumeText: MutableState<String>,
    private val currentDailyUsage: MutableIntState
) : () -> Unit {
    override fun invoke() {
        if (!isPremiumUser) {
            onShowSubscription()
            return
        }

        // Check daily usage limit for premium users
        val todayDate = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // The stored date is compared with today as a yyyyMMdd string from Date() in the default
        // time zone, so the count rolls over at local midnight.
        val lastUsageDateStored = preferencesManager.getString("ai_last_usage_date", "")
        // Defaults to 0 when no count has been stored yet.
        var currentUsageCount = preferencesManager.getInt("ai_daily_usage_count", 0)

        // If last usage date is not today, reset count
        if (lastUsageDateStored != todayDate) {
            // This reset happens only in memory. Nothing is written to preferences here; todayDate
            // and this count are handed to advanceViewAiRequest.
            currentUsageCount = 0
        }

        // Example: with aiDailyLimit 10, a count of 10 stored today blocks the request and the
        // toast shows 10 and 10, while a count of 10 stored yesterday was reset to 0 above and
        // passes.
        if (currentUsageCount >= aiDailyLimit) {
            Toast.makeText(
                context,
                context.getString(R.string.ai_daily_limit_reached, currentUsageCount, aiDailyLimit),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        
        // These three states are set before the launch so the dialog appears at once with a
        // loading state and none of the previous answer's text; isAiLoading and aiResponse are
        // also handed to the coroutine.
        setShowAiDialog(showAiDialog, true)
        setIsAiLoading(isAiLoading, true)
        setAiResponse(aiResponse, "")
        
        coroutineScope.launch {
            // The count and date passed here are the values read above; invoke has already
            // returned by the time this runs.
            advanceViewAiRequest(
                aiBackendClient = aiBackendClient,
                dailyCount = currentUsageCount,
                preferencesManager = preferencesManager,
                today = todayDate,
                context = context,
                selectedDrug = selectedDrug,
                drugUnits = drugUnits,
                calculationMethodOptions = calculationMethodOptions,
                concentrationUnits = concentrationUnits,
                rateUnits = rateUnits,
                rateUnit = rateUnit,
                drugAmountText = drugAmountText,
                drugUnit = drugUnit,
                volumeText = volumeText,
                stockConcentration = stockConcentration,
                desiredCalculationMethod = desiredCalculationMethod,
                weightText = weightText,
                bodyWeightIsKg = bodyWeightIsKg,
                desiredWeightDoseText = desiredWeightDoseText,
                desiredConcentrationText = desiredConcentrationText,
                desiredConcentrationUnit = desiredConcentrationUnit,
                desiredDrugAmountText = desiredDrugAmountText,
                doseText = doseText,
                doseUnit = doseUnit,
                infusionRateText = infusionRateText,
                desiredVolumeText = desiredVolumeText,
                needStockFluidVolumeText = needStockFluidVolumeText,
                needDiluteFluidVolumeText = needDiluteFluidVolumeText,
                aiResponse = aiResponse,
                currentDailyUsage = currentDailyUsage,
                isAiLoading = isAiLoading
            )
        }
    }
}
