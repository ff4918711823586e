/*
 * Runs the dilution and infusion rate calculator. Every input and result is held in a Compose
 * state holder, and those holders are passed to free functions such as calcRate, loadSelectedDrug
 * and the action builders, which read and write them directly. Each input change writes its text,
 * recomputes the stock concentration where it depends on that field, then calls recalculate, so
 * results and the share link follow every keystroke. Side effects load the saved drug list,
 * today's AI usage and any preloaded drug. Premium users pick, add and edit saved drugs through
 * sheets; all other users are sent to onPurchaseRequest.
 */
package com.pelvonor.ivdrugs

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ═══════════════════════════════════════════════════════════════════════════
// AdvanceView — dilution calculator screen; its helpers live in AdvanceViewKt.kt
// ═══════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdvanceView(
    isPremiumUser: Boolean,
    onPurchaseRequest: () -> Unit,
    showAddDrugSheet: Boolean = false,
    onAddDrugSheetDismiss: () -> Unit = {},
    onAddButtonTap: () -> Unit = {},
    preloadAdvanceDrug: AdvanceDrug? = null,
    onResetPreloadAdvanceDrug: () -> Unit,
    listRefreshTrigger: Int = 0
) {
    //region ── Core State ────────────────────────────────────────────────────
    val myAdvanceDrugs = remember { mutableStateListOf<AdvanceDrug>() }
    // Used for preferences, file loading, string lookups in requiredPositive and starting the
    // share chooser.
    val context = LocalContext.current
    // Not remembered, so a new PreferencesManager is built on every recomposition; it is read here
    // and passed on to the actions.
    val prefs = PreferencesManager(context)
    // Coroutines started from this scope, such as saves of the drug list, are cancelled when
    // AdvanceView leaves composition.
    val scope = rememberCoroutineScope()
    //endregion

    //region ── Calculator State (holders, as the handlers take them) ─────────
    val drugAmountText            = remember { mutableStateOf("") }
    // Index into drugUnits, starting at 0 ("mg"). Index 3 ("unit") switches the dose units to the
    // unit-based list.
    val drugUnit                  = remember { mutableIntStateOf(0) }
    val volumeText                = remember { mutableStateOf("") }
    // Written by calculateStockConcentration and shown only while it is above 0.0.
    val stockConcentration        = remember { mutableDoubleStateOf(0.0) }
    val stockConcentrationPercent = remember { mutableDoubleStateOf(0.0) }
    // Numbered 1..3 and used as option index minus one, so it starts at 1, not 0.
    val desiredCalculationMethod  = remember { mutableIntStateOf(1) }
    val weightText                = remember { mutableStateOf("") }
    // Read from preferences once, when first composed. Later changes go through the kg and lb chip
    // actions, which also receive prefs.
    val bodyWeightIsKg            = remember { mutableStateOf(prefs.getBoolean("bodyWeightIsKg", true)) }
    val desiredWeightDoseText     = remember { mutableStateOf("") }
    val desiredConcentrationText  = remember { mutableStateOf("") }
    val desiredConcentrationUnit  = remember { mutableIntStateOf(0) }
    val desiredDrugAmountText     = remember { mutableStateOf("") }
    val desiredVolumeText         = remember { mutableStateOf("") }
    val doseText                  = remember { mutableStateOf("") }
    // Stored as the label text and must match an entry of the dose list in use; it starts at
    // "mg/hr" for drug unit 0.
    val doseUnit                  = remember { mutableStateOf("mg/hr") }
    // Upper end of the dose slider. It starts at 100 and becomes five times a typed dose.
    val doseScale                 = remember { mutableFloatStateOf(100f) }
    val infusionRateText          = remember { mutableStateOf("") }
    val rateUnit                  = remember { mutableIntStateOf(0) }
    // Drops per ml, starting at 60; passed to every recalculation and shown through
    // DrugFactorView.
    val dropFactor                = remember { mutableIntStateOf(60) }
    val needStockFluidVolumeText  = remember { mutableStateOf("") }
    val needDiluteFluidVolumeText = remember { mutableStateOf("") }
    // Written by calcRate and shown under the result as a low flow warning.
    val showLowFlowWarning        = remember { mutableStateOf(false) }
    // Written by calcRate. The stock-exceeds-total message appears only while a stock volume
    // result exists as well.
    val invalidInput              = remember { mutableStateOf(false) }
    // Empty until calcRate fills it; while empty, the share button is hidden.
    val shareDeepLink             = remember { mutableStateOf("") }
    // Set through onImeAction. The scroll effect consumes it and clears it again.
    val calculationComplete       = remember { mutableStateOf(false) }
    // The saved drug currently loaded; null shows the search icon and the default button label.
    val selectedDrug              = remember { mutableStateOf<AdvanceDrug?>(null) }
    // Null means the add sheet creates a new drug; a value means the sheet edits that drug.
    val drugToEdit                = remember { mutableStateOf<AdvanceDrug?>(null) }
    // While true, the drug selection sheet is in composition, which also resets its search text.
    val showDrugSelectionSheet    = remember { mutableStateOf(false) }
    val showMethodInfo            = remember { mutableStateOf(false) }
    val scrollState               = rememberScrollState()
    // Y offset of the result box in the scrolling column, recorded on each layout and used as the
    // scroll target.
    val scrollPosition            = remember { mutableIntStateOf(0) }
    //endregion

    //region ── AI State ─────────────────────────────────────────────────────
    val showAiDialog      = remember { mutableStateOf(false) }
    // Filled by AiRequestAction and shown in the AI dialog once loading ends.
    val aiResponse        = remember { mutableStateOf("") }
    val isAiLoading       = remember { mutableStateOf(false) }
    val aiBackendClient   = remember { AiBackendClient() }
    val showAiInfoDialog  = remember { mutableStateOf(false) }
    // Today's count of AI requests, loaded by the first effect and shown against aiDailyLimit.
    val currentDailyUsage = remember { mutableIntStateOf(0) }
    val showReportDialog  = remember { mutableStateOf(false) }
    // Daily AI request limit, passed to AiRequestAction and shown in the AI info dialog.
    val aiDailyLimit = 5
    //endregion

    //region ── Constants ────────────────────────────────────────────────────
    val drugUnits = listOf("mg", "g", "μg", "unit")
    // Index 1 is used only when drugUnit is 3 ("unit"); every other drug unit uses index 0.
    val doseUnits = listOf(
        listOf("mg/hr", "mg/min", "μg/hr", "μg/min", "mg/kg/hr", "mg/kg/min", "μg/kg/hr", "μg/kg/min"),
        listOf("unit/hr", "unit/min", "unit/kg/hr", "unit/kg/min")
    )
    val rateUnits = listOf("ml/hr", "ml/min", "gtt/min")
    // Index 3 follows drug unit 3 ("unit"), index 4 is percent, as calcRate converts them.
    val concentrationUnits = listOf("mg/ml", "g/ml", "μg/ml", "unit/ml", "%")
    // Methods are numbered from 1, so method m is option m - 1.
    val calculationMethodOptions = listOf(
        stringResource(R.string.by_weight_dose_and_concentration),
        stringResource(R.string.by_drug_amount_and_concentration),
        stringResource(R.string.by_rate_dose_and_infusion_rate)
    )
    // Aligned with calculationMethodOptions, so method m uses entry m - 1 in both lists.
    val calculationMethodInfo = listOf(R.string.calc_method_1_info, R.string.calc_method_2_info, R.string.calc_method_3_info)
    //endregion

    //region ── Local helpers passing the state holders ──────────────────────
    fun recalculate() = calcRate(
        rateUnit, dropFactor, drugAmountText, volumeText, desiredCalculationMethod, weightText,
        desiredWeightDoseText, desiredConcentrationText, desiredDrugAmountText, desiredVolumeText,
        doseText, infusionRateText, doseUnit, shareDeepLink, needStockFluidVolumeText,
        needDiluteFluidVolumeText, showLowFlowWarning, bodyWeightIsKg, stockConcentration, drugUnit,
        stockConcentrationPercent, desiredConcentrationUnit, invalidInput
    )

    // Fills every input from selectedDrug, so selectedDrug must be set before this is called.
    fun loadDrug() = loadSelectedDrug(
        rateUnit, dropFactor, selectedDrug, drugAmountText, volumeText, desiredCalculationMethod,
        desiredWeightDoseText, desiredVolumeText, desiredConcentrationText, desiredDrugAmountText,
        doseText, infusionRateText, doseScale, drugUnit, desiredConcentrationUnit, doseUnit, weightText,
        shareDeepLink, needStockFluidVolumeText, needDiluteFluidVolumeText, showLowFlowWarning,
        bodyWeightIsKg, stockConcentration, stockConcentrationPercent, invalidInput
    )

    // The keyboard action receives the inputs and calculationComplete, which the scroll effect
    // watches.
    val onImeAction = AdvanceViewCalculationCompleteLambda(
        drugAmountText, volumeText, desiredCalculationMethod, weightText, desiredWeightDoseText,
        desiredConcentrationText, desiredDrugAmountText, desiredVolumeText, doseText, infusionRateText,
        doseUnit, calculationComplete
    )
    // The rate unit change action is shared by the method 3 input and the result row, and it
    // receives everything calcRate needs.
    val onRateUnitSelected = AdvanceViewRateUnitLambda(
        rateUnit, rateUnits, dropFactor, drugAmountText, volumeText, desiredCalculationMethod, weightText,
        desiredWeightDoseText, desiredConcentrationText, desiredDrugAmountText, desiredVolumeText, doseText,
        infusionRateText, doseUnit, shareDeepLink, needStockFluidVolumeText, needDiluteFluidVolumeText,
        showLowFlowWarning, bodyWeightIsKg, stockConcentration, drugUnit, stockConcentrationPercent,
        desiredConcentrationUnit, invalidInput
    )
    // Built once per composition and passed to the concentration dropdown below.
    val onConcentrationUnitSelected = ConcentrationUnitSelected(
        concentrationUnits, desiredConcentrationUnit, rateUnit, dropFactor, drugAmountText, volumeText,
        desiredCalculationMethod, weightText, desiredWeightDoseText, desiredConcentrationText,
        desiredDrugAmountText, desiredVolumeText, doseText, infusionRateText, doseUnit, shareDeepLink,
        needStockFluidVolumeText, needDiluteFluidVolumeText, showLowFlowWarning, bodyWeightIsKg,
        stockConcentration, drugUnit, stockConcentrationPercent, invalidInput
    )
    // Empty text gives null, so a blank field shows no error. Non-empty text that
    // isPositiveClinicalValue rejects gets the required-positive message.
    fun requiredPositive(text: String) =
        if (text.isNotEmpty() && !isPositiveClinicalValue(text)) context.getString(R.string.required_positive_value) else null
    //endregion

    //region ── Side Effects ─────────────────────────────────────────────────
    // AI usage of today, as DoseView reads it
    LaunchedEffect(Unit) {
        // Locale.US keeps the digits of the date string the same on every device locale, so it
        // compares reliably with the stored date. A stored date from another day gives a usage
        // count of 0.
        val todayStr  = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val lastUsage = prefs.getString("ai_last_usage_date", "")
        currentDailyUsage.intValue = if (todayStr == lastUsage) prefs.getInt("ai_daily_usage_count", 0) else 0
    }

    // Scroll the result into view once a calculation has completed
    LaunchedEffect(calculationComplete.value) {
        // Clearing the flag after the scroll lets the next completion change the key again and
        // scroll again.
        if (calculationComplete.value) {
            scrollState.animateScrollTo(scrollPosition.intValue)
            calculationComplete.value = false
        }
    }

    // Load the saved advance drugs; reruns when listRefreshTrigger changes (import, clear)
    LaunchedEffect(Unit, listRefreshTrigger) {
        // Clearing first keeps reruns from duplicating entries. A missing file or a failed load
        // leaves the list empty rather than half filled.
        myAdvanceDrugs.clear()
        if (checkFileExists(context, "myAdvanceDrugs.json")) {
            try {
                // The load runs on the IO dispatcher, and only the second part of its result is
                // used as the drug list.
                myAdvanceDrugs.addAll(withContext(Dispatchers.IO) { loadMyAdvanceDrugs(context).second })
            } catch (e: Exception) {
                Log.e("AdvanceView", "Error loading advance drugs", e)
            }
        }
        // Sorted after every load, including when the list is empty.
        sortMyDrugs(myAdvanceDrugs)
    }

    // Apply a drug from a share link
    LaunchedEffect(preloadAdvanceDrug) {
        // The effect reruns whenever preloadAdvanceDrug changes, and a null value does nothing.
        // The drug is set before loadDrug, which reads selectedDrug, and only then is the caller
        // told to reset the preload.
        if (preloadAdvanceDrug != null) {
            selectedDrug.value = preloadAdvanceDrug
            loadDrug()
            onResetPreloadAdvanceDrug()
        }
    }
    //endregion

    //region ── Layout ───────────────────────────────────────────────────────
    Column(modifier = Modifier.padding(16.dp).verticalScroll(scrollState)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Non-premium users get the purchase request instead of the sheet.
            Button(
                onClick = { if (isPremiumUser) showDrugSelectionSheet.value = true else onPurchaseRequest() },
                modifier = Modifier.weight(1f).fillMaxHeight(),
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            ) {
                Icon(
                    if (selectedDrug.value != null) Icons.Filled.Favorite else Icons.Filled.Search,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(8.dp))
                // A drug with an empty name falls back to the default label, the same as having no
                // drug.
                Text(
                    selectedDrug.value?.name?.ifEmpty { null } ?: stringResource(R.string.select_drug),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Spacer(Modifier.width(8.dp))
            IconButton(
                onClick = {
                    if (isPremiumUser) {
                        // A new drug, not the last one edited
                        drugToEdit.value = null
                        // The sheet itself is shown by the caller through showAddDrugSheet.
                        onAddButtonTap()
                    } else {
                        onPurchaseRequest()
                    }
                },
                modifier = Modifier.background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.small)
            ) {
                AdvanceViewAddIcon()
            }
            Spacer(Modifier.width(8.dp))
            // reset clears the inputs and the selected drug. Recalculating afterwards runs
            // calcRate on the cleared state.
            IconButton(
                onClick = {
                    reset(
                        rateUnit, drugAmountText, volumeText, stockConcentration, stockConcentrationPercent,
                        desiredCalculationMethod, desiredWeightDoseText, desiredVolumeText, desiredConcentrationText,
                        desiredDrugAmountText, needStockFluidVolumeText, needDiluteFluidVolumeText, doseText,
                        infusionRateText, drugUnit, desiredConcentrationUnit, doseUnit, selectedDrug
                    )
                    // Clears the share link and the warnings of the old result
                    recalculate()
                },
                modifier = Modifier.background(
                    MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f),
                    MaterialTheme.shapes.small
                )
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.reset))
            }
        }

        if (showDrugSelectionSheet.value) {
            // The sheet gets a snapshot copy; changes go back through the callbacks to
            // myAdvanceDrugs.
            AdvanceDrugSelectionSheet(
                myAdvanceDrugs.toList(),
                { drug ->
                    selectedDrug.value = drug
                    showDrugSelectionSheet.value = false
                    // The sheet is closed first, then the chosen drug's values are loaded into the
                    // inputs.
                    loadDrug()
                },
                { showDrugSelectionSheet.value = false },
                { drug ->
                    val index = myAdvanceDrugs.indexOfFirst { it.id == drug.id }
                    if (index != -1) {
                        myAdvanceDrugs[index] = drug.copy(favorite = !drug.favorite)
                        // Sorting again moves the changed drug into its favorite group before the
                        // list is saved.
                        sortMyDrugs(myAdvanceDrugs)
                        scope.launch { saveAdvanceDrugs(context, myAdvanceDrugs) }
                    }
                },
                { drug ->
                    myAdvanceDrugs.remove(drug)
                    scope.launch { saveAdvanceDrugs(context, myAdvanceDrugs) }
                },
                { drug ->
                    drugToEdit.value = drug
                    showDrugSelectionSheet.value = false
                    onAddButtonTap()
                }
            )
        }

        // ── Stock solution ──
        AdvanceSectionTitle(stringResource(R.string.section_stock_solution))
        InputRow(
            stringResource(R.string.drug_amount),
            drugAmountText.value,
            {
                drugAmountText.value = it
                // The stock concentration is updated before recalculate because calcRate receives
                // stockConcentration.
                calculateStockConcentration(drugAmountText, volumeText, stockConcentration, drugUnit, stockConcentrationPercent)
                recalculate()
            },
            onImeAction = onImeAction,
            errorText = requiredPositive(drugAmountText.value)
        ) {
            // The drug unit action receives the dose lists and doseUnit along with all of the
            // recalculation state.
            DropdownMenuField(
                drugUnits,
                drugUnits[drugUnit.intValue],
                AdvanceViewDrugUnitSelected(
                    drugUnits, doseUnits, drugUnit, desiredConcentrationUnit, doseUnit, drugAmountText, volumeText,
                    stockConcentration, stockConcentrationPercent, rateUnit, dropFactor, desiredCalculationMethod,
                    weightText, desiredWeightDoseText, desiredConcentrationText, desiredDrugAmountText,
                    desiredVolumeText, doseText, infusionRateText, shareDeepLink, needStockFluidVolumeText,
                    needDiluteFluidVolumeText, showLowFlowWarning, bodyWeightIsKg, invalidInput
                )
            )
        }
        InputRow(
            stringResource(R.string.volume),
            volumeText.value,
            {
                volumeText.value = it
                calculateStockConcentration(drugAmountText, volumeText, stockConcentration, drugUnit, stockConcentrationPercent)
                recalculate()
            },
            onImeAction = onImeAction,
            errorText = requiredPositive(volumeText.value)
        ) {
            AdvanceViewMlLabel()
        }
        // Shown once the concentration is positive; the percent only for mass units
        if (stockConcentration.doubleValue > 0.0) {
            // The stock concentration is shown in the drug unit per ml, for example "mg/ml".
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Text(
                    stringResource(R.string.stock_concentration) + " = " +
                        formatClinicalValue(stockConcentration.doubleValue) + " " + drugUnits[drugUnit.intValue] + "/ml",
                    fontSize = 15.sp
                )
                // The percent is shown only when calculateStockConcentration left it above 0.0.
                if (stockConcentrationPercent.doubleValue > 0.0) {
                    Spacer(Modifier.width(16.dp))
                    Text(formatClinicalValue(stockConcentrationPercent.doubleValue) + " %", fontSize = 15.sp)
                }
            }
        }

        // ── Patient ──
        AdvanceSectionTitle(stringResource(R.string.section_patient))
        InputRow(
            stringResource(R.string.body_weight),
            weightText.value,
            {
                // A weight change affects results directly, so only recalculate follows it.
                weightText.value = it
                recalculate()
            },
            onImeAction = onImeAction,
            errorText = requiredPositive(weightText.value)
        ) {
            // Both chips receive prefs along with the recalculation state; the selected chip
            // follows bodyWeightIsKg.
            FilterChip(
                selected = bodyWeightIsKg.value,
                onClick = AdvanceViewBodyWeightKgAction(
                    prefs, bodyWeightIsKg, rateUnit, dropFactor, drugAmountText, volumeText, desiredCalculationMethod,
                    weightText, desiredWeightDoseText, desiredConcentrationText, desiredDrugAmountText,
                    desiredVolumeText, doseText, infusionRateText, doseUnit, shareDeepLink, needStockFluidVolumeText,
                    needDiluteFluidVolumeText, showLowFlowWarning, stockConcentration, drugUnit,
                    stockConcentrationPercent, desiredConcentrationUnit, invalidInput
                ),
                label = { Text("kg") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.error,
                    selectedLabelColor = MaterialTheme.colorScheme.errorContainer
                )
            )
            Spacer(Modifier.width(4.dp))
            FilterChip(
                selected = !bodyWeightIsKg.value,
                onClick = AdvanceViewBodyWeightLbAction(
                    prefs, bodyWeightIsKg, rateUnit, dropFactor, drugAmountText, volumeText, desiredCalculationMethod,
                    weightText, desiredWeightDoseText, desiredConcentrationText, desiredDrugAmountText,
                    desiredVolumeText, doseText, infusionRateText, doseUnit, shareDeepLink, needStockFluidVolumeText,
                    needDiluteFluidVolumeText, showLowFlowWarning, stockConcentration, drugUnit,
                    stockConcentrationPercent, desiredConcentrationUnit, invalidInput
                ),
                label = { Text("lb") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.error,
                    selectedLabelColor = MaterialTheme.colorScheme.errorContainer
                )
            )
        }

        // ── Target preparation ──
        AdvanceSectionTitle(stringResource(R.string.section_target_preparation))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.method))
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The selected option is stored as index + 1, so "by drug amount" (index 1) gives
                // method 2. Method-specific fields are then cleared and the result recomputed.
                DropdownMenuField(
                    calculationMethodOptions,
                    calculationMethodOptions[desiredCalculationMethod.intValue - 1],
                    { selected ->
                        desiredCalculationMethod.intValue = calculationMethodOptions.indexOf(selected) + 1
                        resetWhenChangeCalcMethod(
                            rateUnit, desiredWeightDoseText, desiredVolumeText, desiredConcentrationText,
                            desiredDrugAmountText, needStockFluidVolumeText, needDiluteFluidVolumeText, doseText,
                            infusionRateText, desiredConcentrationUnit, doseUnit
                        )
                        recalculate()
                    }
                )
            }
            IconButton(onClick = { showMethodInfo.value = true }) {
                AdvanceViewInfoIcon()
            }
        }
        // Method 3 has no field here; its inputs follow the dose.
        when (desiredCalculationMethod.intValue) {
            1 -> {
                InputRow(
                    stringResource(R.string.weight_dose),
                    desiredWeightDoseText.value,
                    {
                        desiredWeightDoseText.value = it
                        recalculate()
                    },
                    onImeAction = onImeAction,
                    errorText = requiredPositive(desiredWeightDoseText.value)
                ) {
                    // The unit follows the weight chip, for example "mg/lb" when lb is selected.
                    Text(drugUnits[drugUnit.intValue] + "/" + if (bodyWeightIsKg.value) "kg" else "lb")
                }
            }
            2 -> {
                InputRow(
                    stringResource(R.string.dose_for_dilution_solution),
                    desiredDrugAmountText.value,
                    {
                        desiredDrugAmountText.value = it
                        recalculate()
                    },
                    onImeAction = onImeAction,
                    errorText = requiredPositive(desiredDrugAmountText.value)
                ) {
                    Text(drugUnits[drugUnit.intValue])
                }
            }
        }
        // Methods 1 and 2 need a target concentration; method 3 does not.
        if (desiredCalculationMethod.intValue != 3) {
            InputRow(
                stringResource(R.string.concentration),
                desiredConcentrationText.value,
                {
                    desiredConcentrationText.value = it
                    recalculate()
                },
                onImeAction = onImeAction,
                errorText = requiredPositive(desiredConcentrationText.value)
            ) {
                DropdownMenuField(
                    concentrationUnits,
                    concentrationUnits[desiredConcentrationUnit.intValue],
                    onConcentrationUnitSelected
                )
            }
        }
        // The dose gives the rate in methods 1 and 2 and the drug amount in method 3.
        InputRow(
            stringResource(R.string.dose),
            doseText.value,
            {
                doseText.value = it
                // A typed dose of 20 sets the slider maximum to 100, and 3 sets it to 15. Text
                // that toFloatOrNull cannot read resets the maximum to 100.
                doseScale.floatValue = it.toFloatOrNull()?.let { dose -> dose * 5 } ?: 100f
                recalculate()
            },
            onImeAction = onImeAction,
            errorText = requiredPositive(doseText.value)
        ) {
            // Drug unit 3 ("unit") uses the unit-based dose list.
            DropdownMenuField(
                if (drugUnit.intValue == 3) doseUnits[1] else doseUnits[0],
                doseUnit.value,
                DoseUnitSelectedAction(
                    doseUnit, rateUnit, dropFactor, drugAmountText, volumeText, desiredCalculationMethod, weightText,
                    desiredWeightDoseText, desiredConcentrationText, desiredDrugAmountText, desiredVolumeText,
                    doseText, infusionRateText, shareDeepLink, needStockFluidVolumeText, needDiluteFluidVolumeText,
                    showLowFlowWarning, bodyWeightIsKg, stockConcentration, drugUnit, stockConcentrationPercent,
                    desiredConcentrationUnit, invalidInput
                )
            )
        }
        // The slider starts at 0 when the dose text does not parse. Moving it rewrites doseText
        // through formatClinicalValue and recalculates; its maximum can also be edited.
        SliderWithMaxInput(
            doseText.value.toFloatOrNull() ?: 0f,
            { value ->
                doseText.value = formatClinicalValue(value)
                recalculate()
            },
            doseScale.floatValue,
            { doseScale.floatValue = it }
        )
        // In method 3 the rate and total volume are inputs rather than results.
        if (desiredCalculationMethod.intValue == 3) {
            InputRow(
                stringResource(R.string.infusion_rate),
                infusionRateText.value,
                {
                    infusionRateText.value = it
                    recalculate()
                },
                onImeAction = onImeAction,
                errorText = requiredPositive(infusionRateText.value)
            ) {
                DropdownMenuField(rateUnits, rateUnits[rateUnit.intValue], onRateUnitSelected)
            }
            // The total volume action receives desiredVolumeText and the recalculation state.
            InputRow(
                stringResource(R.string.total_volume),
                desiredVolumeText.value,
                AdvanceViewDesiredVolumeLambda(
                    desiredVolumeText, rateUnit, dropFactor, drugAmountText, volumeText, desiredCalculationMethod,
                    weightText, desiredWeightDoseText, desiredConcentrationText, desiredDrugAmountText, doseText,
                    infusionRateText, doseUnit, shareDeepLink, needStockFluidVolumeText, needDiluteFluidVolumeText,
                    showLowFlowWarning, bodyWeightIsKg, stockConcentration, drugUnit, stockConcentrationPercent,
                    desiredConcentrationUnit, invalidInput
                ),
                onImeAction = onImeAction,
                errorText = requiredPositive(desiredVolumeText.value)
            ) {
                AdvanceViewMlLabel()
            }
        }
        // Changes made in the drop factor view recompute the result through the callback.
        DrugFactorView(dropFactor, rateUnit, { recalculate() })

        // ── Administration and results ──
        AdvanceSectionTitle(stringResource(R.string.section_administration_results))
        // positionInParent is measured inside the scrolled column, so the y value can be passed
        // directly to animateScrollTo.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.medium)
                .padding(16.dp)
                .onGloballyPositioned { coordinates ->
                    scrollPosition.intValue = coordinates.positionInParent().y.toInt()
                }
        ) {
            Text(
                stringResource(R.string.how_to_dilute_ml),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            // An empty result shows as "0 ml", as AdvanceResultRow does.
            AdvanceResultRow(stringResource(R.string.total_volume), desiredVolumeText.value)
            AdvanceResultRow(stringResource(R.string.stock_fluid), needStockFluidVolumeText.value)
            AdvanceResultRow(stringResource(R.string.diluent), needDiluteFluidVolumeText.value)
            // The stock volume is more than the total: the diluent came out negative.
            if (invalidInput.value && needStockFluidVolumeText.value.isNotEmpty()) {
                // Two lines: what is wrong, then how to change the inputs.
                Text(
                    stringResource(R.string.invalid_input_the_stock_volume_cannot_exceed_the_total_volume),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    stringResource(R.string.please_try_to_use_a_higher_concentration_stock_solution_or_a_lower_desired_concentration),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Methods 1 and 2 give the rate; in method 3 it is an input.
            if (desiredCalculationMethod.intValue != 3) {
                Spacer(Modifier.height(8.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.2f))
                Text(
                    stringResource(R.string.infusion_rate),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows "0.0" until calcRate writes a rate.
                    Text(
                        infusionRateText.value.ifEmpty { "0.0" },
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Uses the same action as the method 3 rate input. Only one of the two is
                    // shown for any method.
                    DropdownMenuField(rateUnits, rateUnits[rateUnit.intValue], onRateUnitSelected)
                }
            }
            // Not tied to a method, so the warning can appear under either result layout.
            if (showLowFlowWarning.value) {
                Text(
                    stringResource(R.string.low_flow_rate_warning),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The AI request is offered only once a stock volume result exists.
            if (needStockFluidVolumeText.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The request action receives the premium flag, the purchase callback, the
                    // daily limit and the usage count, along with all inputs and results it
                    // describes.
                    TextButton(
                        onClick = AiRequestAction(
                            isPremiumUser, onPurchaseRequest, prefs, aiDailyLimit, context, scope, showAiDialog,
                            isAiLoading, aiResponse, aiBackendClient, selectedDrug, drugUnits, calculationMethodOptions,
                            concentrationUnits, rateUnits, rateUnit, drugAmountText, drugUnit, volumeText,
                            stockConcentration, desiredCalculationMethod, weightText, bodyWeightIsKg,
                            desiredWeightDoseText, desiredConcentrationText, desiredConcentrationUnit,
                            desiredDrugAmountText, doseText, doseUnit, infusionRateText, desiredVolumeText,
                            needStockFluidVolumeText, needDiluteFluidVolumeText, currentDailyUsage
                        ),
                        modifier = Modifier.weight(1f)
                    ) {
                        AdvanceViewAskAiButtonContent()
                    }
                    IconButton(onClick = ShowAiInfoAction(showAiInfoDialog)) {
                        AdvanceViewAiInfoIcon()
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // The card appears only for a loaded drug with a non-empty name; it adds the reference
        // when there is one.
        selectedDrug.value?.takeIf { it.name.isNotEmpty() }?.let { drug ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                )
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        drug.name,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    if (drug.reference.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            drug.reference,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // The report button, like the AI button, needs a stock volume result.
        if (needStockFluidVolumeText.value.isNotEmpty()) {
            ReportErrorButton({ showReportDialog.value = true })
            Spacer(Modifier.height(8.dp))
        }
        if (shareDeepLink.value.isNotEmpty()) {
            // Sends plain text through the system chooser. The share link is passed as the format
            // argument of the message string.
            OutlinedButton(
                onClick = {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    val shareText = context.getString(
                        R.string.this_is_the_data_from_super_infusion_calculator_install_the_app_to_view_the_data,
                        shareDeepLink.value
                    )
                    intent.putExtra(Intent.EXTRA_TEXT, shareText)
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_data)))
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                AdvanceViewShareButtonContent()
            }
        }

        if (showReportDialog.value) {
            // Read once, so every line below describes the same method.
            val method = desiredCalculationMethod.intValue
            val calculationDetails = buildString {
                // The drug line appears only for a non-blank name.
                selectedDrug.value?.name?.takeIf { it.isNotBlank() }?.let { append("Drug: $it\n") }
                append(stringResource(R.string.drug_amount) + ": ${drugAmountText.value} ${drugUnits[drugUnit.intValue]}\n")
                append(stringResource(R.string.volume) + ": ${volumeText.value} ml\n")
                append(stringResource(R.string.method) + ": ${calculationMethodOptions[method - 1]}\n")
                if (weightText.value.isNotBlank()) {
                    // The weight line appears only when a weight was typed, with the selected
                    // unit.
                    append(stringResource(R.string.body_weight) + ": ${weightText.value} ${if (bodyWeightIsKg.value) "kg" else "lb"}\n")
                }
                // Only the field of the current method is reported; method 3 adds its own lines
                // below.
                when (method) {
                    1 -> append(stringResource(R.string.weight_dose) + ": ${desiredWeightDoseText.value}\n")
                    2 -> append(stringResource(R.string.dose_for_dilution_solution) + ": ${desiredDrugAmountText.value}\n")
                }
                // The concentration line is reported for methods 1 and 2, with its unit label.
                if (method != 3) {
                    append(stringResource(R.string.concentration) + ": ${desiredConcentrationText.value} ${concentrationUnits[desiredConcentrationUnit.intValue]}\n")
                }
                // The dose line appears only when a dose was typed.
                if (doseText.value.isNotBlank()) append(stringResource(R.string.dose) + ": ${doseText.value} ${doseUnit.value}\n")
                // In method 3, rate and total volume are inputs, so they are listed as details.
                if (method == 3) {
                    append(stringResource(R.string.infusion_rate) + ": ${infusionRateText.value} ${rateUnits[rateUnit.intValue]}\n")
                    append(stringResource(R.string.total_volume) + ": ${desiredVolumeText.value} ml")
                }
            }.trimEnd()
            // The third argument sums up the results: total, stock and diluent in ml.
            ReportErrorDialog(
                stringResource(R.string.advance_calc),
                calculationDetails,
                stringResource(R.string.total_volume) + ": ${desiredVolumeText.value} ml, " +
                    stringResource(R.string.stock_fluid) + ": ${needStockFluidVolumeText.value} ml, " +
                    stringResource(R.string.diluent) + ": ${needDiluteFluidVolumeText.value} ml",
                { showReportDialog.value = false }
            )
        }

        // The title and text both come from entry method - 1 of their aligned lists.
        if (showMethodInfo.value) {
            AlertDialog(
                onDismissRequest = HideMethodInfo(showMethodInfo),
                confirmButton = {
                    TextButton(onClick = HideMethodInfo(showMethodInfo)) { AdvanceViewOkText() }
                },
                title = { Text(calculationMethodOptions[desiredCalculationMethod.intValue - 1]) },
                text = { Text(stringResource(calculationMethodInfo[desiredCalculationMethod.intValue - 1])) }
            )
        }

        if (showAiInfoDialog.value) {
            AlertDialog(
                onDismissRequest = HideAiInfoDialogAction(showAiInfoDialog),
                confirmButton = {
                    TextButton(onClick = HideAiInfoDialogAction(showAiInfoDialog)) { AdvanceViewOkText() }
                },
                title = { Text(stringResource(R.string.ai_info_title)) },
                text = {
                    Column {
                        Text(stringResource(R.string.ai_trial_info))
                        Spacer(Modifier.height(8.dp))
                        // Formats the usage count and the limit into the message, for example 2 of
                        // 5.
                        Text(stringResource(R.string.ai_limit_info, currentDailyUsage.intValue, aiDailyLimit))
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.ai_suspend_info))
                    }
                }
            )
        }

        // A spinner shows while the request is loading; the answer then shows in a scrollable
        // column with a disclaimer.
        if (showAiDialog.value) {
            AlertDialog(
                onDismissRequest = HideAiDialogAction(showAiDialog),
                confirmButton = {
                    TextButton(onClick = HideAiDialogAction(showAiDialog)) { AdvanceViewOkButtonText() }
                },
                title = { Text(stringResource(R.string.ai_explanation_title)) },
                text = {
                    if (isAiLoading.value) {
                        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(8.dp))
                            Text(stringResource(R.string.ai_analyzing))
                        }
                    } else {
                        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                            Text(aiResponse.value)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                stringResource(R.string.ai_disclaimer),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            )
        }

        // The caller owns showAddDrugSheet, so dismissing only reports back through
        // onAddDrugSheetDismiss.
        if (showAddDrugSheet) {
            // A fresh sheet state is remembered each time the sheet enters composition.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(onDismissRequest = { onAddDrugSheetDismiss() }, sheetState = sheetState) {
                // A new drug starts from the current inputs; 0.0 for text that does not parse.
                AdvanceDrugEditorView(
                    drugToEdit.value,
                    AdvanceDrug(
                        name = "",
                        drugAmount = drugAmountText.value.toClinicalDoubleOrNull() ?: 0.0,
                        volume = volumeText.value.toClinicalDoubleOrNull() ?: 0.0,
                        drugUnit = drugUnit.intValue,
                        desiredConcentration = desiredConcentrationText.value.toClinicalDoubleOrNull() ?: 0.0,
                        desiredDrugAmount = desiredDrugAmountText.value.toClinicalDoubleOrNull() ?: 0.0,
                        desiredVolume = desiredVolumeText.value.toClinicalDoubleOrNull() ?: 0.0,
                        desiredWeightDose = desiredWeightDoseText.value.toClinicalDoubleOrNull() ?: 0.0,
                        desiredConcentrationUnit = desiredConcentrationUnit.intValue,
                        desiredCalculationMethod = desiredCalculationMethod.intValue,
                        dose = doseText.value.toClinicalDoubleOrNull() ?: 0.0,
                        doseUnit = doseUnit.value,
                        infusionRate = infusionRateText.value.toClinicalDoubleOrNull() ?: 0.0,
                        rateUnit = rateUnit.intValue,
                        dropFactor = dropFactor.intValue,
                        reference = ""
                    ),
                    AddDrugAction(myAdvanceDrugs, scope, context, onAddDrugSheetDismiss, drugToEdit)
                )
            }
        }
    }
    //endregion
}

/**
 * Heading for one section of the calculator, with extra space above it.
 */
@Composable
private fun AdvanceSectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * One labelled result in ml.
 */
@Composable
private fun AdvanceResultRow(label: String, valueMl: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onPrimaryContainer)
        // An empty value shows as "0 ml".
        Text(
            "${valueMl.ifEmpty { "0" }} ml",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
