/*
 * Builds the infusion-dose calculator screen as one composable that keeps every input, result and
 * dialog flag in remembered state holders. Small local wrappers pass those holders to same-named
 * calculation functions, which read and write them directly. Effects load the AI usage counter,
 * rebuild the drug list from storage plus built-in drugs, offer updates for changed built-ins, and
 * apply a drug handed in by the caller. Each input's change callback recomputes stock
 * concentration and rate. Picking or adding drugs and requesting an AI explanation require a
 * premium user; otherwise the subscription dialog is shown.
 */
package com.pelvonor.ivdrugs

import android.content.Intent
import android.util.Log
import android.widget.Toast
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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
// DoseView — Dosage calculator screen (central composable)
// ═══════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DoseView(
    isPremiumUser: Boolean,
    showSubscriptionDialog: () -> Unit,
    showAddDrugSheet: Boolean = false,
    onDismissAddDrugSheet: () -> Unit = {},
    onAddDrugClick: () -> Unit = {},
    preloadDrug: Drug? = null,
    onResetPreloadDrug: () -> Unit,
    refreshTrigger: Int = 0
) {
    //region ── Core State ────────────────────────────────────────────────────
    val myDrugs = remember { mutableStateListOf<Drug>() }
    // Set by the drug-loading effect when built-in drugs differ from the user's saved copies. The
    // dialog near the end applies drugsToUpdate.
    var showUpdateDrugsDialog  by remember { mutableStateOf(false) }
    var drugsToUpdate          by remember { mutableStateOf(listOf<Drug>()) }
    val context = LocalContext.current
    //endregion

    //region ── Drug & Calculator State ───────────────────────────────────────
    val weightTextState = remember { mutableStateOf("") }
    // Each value keeps both the holder and a delegate. The holder object goes to the calculation
    // functions, which write into it, and the delegate gives this composable plain reads and
    // writes.
    var weightText        by weightTextState
    val drugAmountTextState = remember { mutableStateOf("") }
    var drugAmountText    by drugAmountTextState
    // Index into drugUnits. Index 3 ("unit") switches the dose-unit choices to doseUnits[1].
    val drugUnitState = remember { mutableIntStateOf(0) }
    var drugUnit          by drugUnitState
    val volumeTextState = remember { mutableStateOf("") }
    var volumeText        by volumeTextState
    val doseTextState = remember { mutableStateOf("") }
    var doseText          by doseTextState
    // Stored as the unit string rather than an index. The default matches the first entry of
    // doseUnits[0].
    val doseUnitState = remember { mutableStateOf("mg/hr") }
    var doseUnit          by doseUnitState
    val infusionRateTextState = remember { mutableStateOf("") }
    var infusionRateText  by infusionRateTextState
    // Index into rateUnits, kept as a bare holder and read through intValue. It is shared with
    // DrugFactorView and the calculation functions.
    val rateUnit          = remember { mutableIntStateOf(0) }
    val dropFactor        = remember { mutableIntStateOf(60) }
    // Upper bound of the dose slider. Editing the dose text resets it to five times the typed
    // dose.
    val sliderMaxState = remember { mutableFloatStateOf(100f) }
    var sliderMax         by sliderMaxState
    // A positive value makes the concentration row under the result visible.
    val stockConcentrationState = remember { mutableStateOf(0.0) }
    var stockConcentration        by stockConcentrationState
    val stockConcentrationPercentState = remember { mutableStateOf(0.0) }
    var stockConcentrationPercent by stockConcentrationPercentState
    val selectedDrugState = remember { mutableStateOf<Drug?>(null) }
    var selectedDrug      by selectedDrugState
    // Null means the editor sheet starts from the current inputs as a new drug. The edit callback
    // of the selection sheet fills it, and it is cleared after a save.
    var drugToEdit        by remember { mutableStateOf<Drug?>(null) }
    var focusedLabel      by remember { mutableStateOf("") }
    //endregion

    //region ── Constants ────────────────────────────────────────────────────
    val drugUnits  = listOf("mg", "g", "μg", "unit")
    // Mass-based dose units at index 0 and "unit"-based ones at index 1. Which list applies is
    // chosen from drugUnit == 3.
    val doseUnits  = listOf(
        listOf("mg/hr", "mg/min", "μg/hr", "μg/min", "mg/kg/hr", "mg/kg/min", "μg/kg/hr", "μg/kg/min"),
        listOf("unit/hr", "unit/min", "unit/kg/hr", "unit/kg/min")
    )
    val rateUnits  = listOf("ml/hr", "ml/min", "gtt/min")
    // Compared with the stored per-day usage count before each AI request.
    val aiDailyLimit = 5
    //endregion

    //region ── Body Weight State ────────────────────────────────────────────
    val prefs         = PreferencesManager(context)
    // Read from preferences only on first composition because it sits inside remember. Afterwards
    // the kg/lb chips write both this state and the preference.
    val bodyWeightIsKgState = remember { mutableStateOf(prefs.getBoolean("bodyWeightIsKg", true)) }
    var bodyWeightIsKg by bodyWeightIsKgState
    //endregion

    //region ── UI Layout State ──────────────────────────────────────────────
    val scrollState      = rememberScrollState()
    // Y offset of the result card inside the scrolling column, kept current by
    // onGloballyPositioned on that card.
    var scrollPosition   by remember { mutableIntStateOf(0) }
    // Set true by an IME action once all required input is present. The scroll effect consumes it
    // and sets it back to false.
    val calculationCompleteState = remember { mutableStateOf(false) }
    var calculationComplete    by calculationCompleteState
    val showLowFlowWarningState = remember { mutableStateOf(false) }
    var showLowFlowWarning by showLowFlowWarningState
    val screenHeightDp   = LocalConfiguration.current.screenHeightDp
    // 55% of the screen height in pixels, subtracted from the card offset so the card lands lower
    // on screen. For example, 800 dp at density 2 gives 1600 px × 0.55 = 880, so a card at y =
    // 2000 scrolls to 1120.
    val screenHeightPx   = with(LocalDensity.current) { (screenHeightDp.dp).toPx() } * 0.55
    // Filled in by calcRate. When it is non-empty, the share button is shown.
    val shareDeepLinkState = remember { mutableStateOf("") }
    var shareDeepLink          by shareDeepLinkState
    val scope = rememberCoroutineScope()
    //endregion

    //region ── AI State ─────────────────────────────────────────────────────
    var showAiDialog      by remember { mutableStateOf(false) }
    // Nullable, so the AI dialog reads it through orEmpty().
    val aiResponseState = remember { mutableStateOf<String?>("") }
    var aiResponse        by aiResponseState
    val isAiLoadingState = remember { mutableStateOf(false) }
    var isAiLoading       by isAiLoadingState
    // Remembered so the same client instance survives recompositions.
    val aiBackendClient   = remember { AiBackendClient() }
    // Shown in the AI dialog's model label. The explanation request receives this holder and can
    // overwrite it.
    val aiModelNameState = remember { mutableStateOf<String?>("OpenAI") }
    var aiModelName       by aiModelNameState
    var showAiInfoDialog  by remember { mutableStateOf(false) }
    // Displayed in the AI info dialog. It is seeded by the first effect and passed to the AI
    // request, which can update it.
    val currentDailyUsageState = remember { mutableIntStateOf(0) }
    var currentDailyUsage by currentDailyUsageState
    var showReportDialog  by remember { mutableStateOf(false) }
    //endregion

    //region ── Calculations (DoseViewKt, given this screen's state holders) ─
    fun calculateStockConcentration() {
        calculateStockConcentration(drugAmountTextState, volumeTextState, stockConcentrationState, drugUnitState,
            stockConcentrationPercentState)
    }
    fun calcRate() {
        calcRate(rateUnit, dropFactor, doseUnitState, drugAmountTextState, volumeTextState, doseTextState,
            weightTextState, bodyWeightIsKgState, drugUnitState, infusionRateTextState, showLowFlowWarningState,
            shareDeepLinkState)
    }
    // Decides whether an IME action may trigger the scroll to the result.
    fun isInputComplete(): Boolean =
        isInputComplete(doseUnitState, drugAmountTextState, volumeTextState, doseTextState, weightTextState)
    fun reset() {
        reset(rateUnit, dropFactor, drugAmountTextState, volumeTextState, doseTextState, infusionRateTextState,
            sliderMaxState, stockConcentrationState, stockConcentrationPercentState, selectedDrugState,
            showLowFlowWarningState)
    }
    fun loadSelectedDrug() {
        loadSelectedDrug(rateUnit, selectedDrugState, drugAmountTextState, volumeTextState, drugUnitState,
            doseTextState, doseUnitState, sliderMaxState, stockConcentrationState, stockConcentrationPercentState,
            dropFactor, weightTextState, bodyWeightIsKgState, infusionRateTextState, showLowFlowWarningState,
            shareDeepLinkState, calculationCompleteState)
    }
    // Sorts myDrugs in place. It is called after loading and after a favorite toggle.
    fun sortMyDrugs() {
        sortMyDrugs(myDrugs)
    }
    //endregion

    //region ── Side Effects ─────────────────────────────────────────────────
    // Load AI daily usage count and reset if the day has rolled over
    LaunchedEffect(Unit) {
        // The date string uses a fixed US locale so it compares reliably with the stored date. If
        // the day differs, the count shown is 0, but nothing is written back here.
        val todayStr   = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val lastUsage  = prefs.getString("ai_last_usage_date", "")
        currentDailyUsage = if (todayStr == lastUsage) prefs.getInt("ai_daily_usage_count", 0) else 0
    }

    // Scroll the result into view once a calculation has completed
    LaunchedEffect(calculationComplete) {
        // Runs whenever the flag changes, including the reset to false. Only the true branch
        // scrolls.
        Log.d("scrolling", "$scrollPosition/$screenHeightPx")
        if (calculationComplete) {
            // Resetting the flag after scrolling lets the next completion change the key from
            // false to true and run the effect again.
            scrollState.animateScrollTo(scrollPosition - screenHeightPx.toInt())
            calculationComplete = false
        }
    }

    // Load the saved drug list, merge in new built-in drugs and detect changed built-ins
    LaunchedEffect(Unit, refreshTrigger) {
        // Cleared first so that a rerun caused by refreshTrigger rebuilds the list instead of
        // appending duplicates.
        myDrugs.clear()
        val loadedDrugs = mutableListOf<Drug>()
        // File presence picks the source. The JSON file is read if it exists; otherwise older
        // stored drug data is converted.
        val fileExists = checkFileExists(context, "myDrugs.json")
        if (fileExists) {
            try {
                // File reading runs on the IO dispatcher. If it throws, the error is logged and
                // the merge continues with whatever loadedDrugs already holds.
                withContext(Dispatchers.IO) {
                    doseViewLoadMyDrugs(context, loadedDrugs)
                }
            } catch (e: Exception) {
                Log.e("DoseView", "Error loading drugs", e)
            }
        } else {
            val oldDrugs = convertOldDrugDataToList(context)
            if (oldDrugs.isNotEmpty()) {
                loadedDrugs.addAll(oldDrugs)
            }
        }

        val builtInDrugs = getBuiltInDrugs(context)
        // If the version code cannot be read, 0 is used. With a stored prompt version of 0, the
        // comparison below is then false, so no prompt appears.
        val currentVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        } catch (e: Exception) {
            0
        }
        val lastPromptVersion = prefs.getInt("drug_update_prompt_version", 0)
        // Changes are checked only when the user already has drugs and the app version is newer
        // than the last version that recorded a prompt.
        if (loadedDrugs.isNotEmpty() && currentVersion > lastPromptVersion) {
            val changedDrugs = mutableListOf<Drug>()
            for (builtIn in builtInDrugs) {
                // Built-in and saved drugs are matched by name only. Neither id nor favorite is
                // part of the comparison.
                val existing = loadedDrugs.firstOrNull { it.name == builtIn.name }
                if (existing != null && (existing.doseUnit != builtIn.doseUnit
                            || existing.rateUnit != builtIn.rateUnit
                            || existing.drugAmount != builtIn.drugAmount
                            || existing.volume != builtIn.volume
                            || existing.drugUnit != builtIn.drugUnit
                            || existing.defaultDose != builtIn.defaultDose
                            || existing.reference != builtIn.reference)
                ) {
                    changedDrugs.add(builtIn)
                }
            }
            if (changedDrugs.isNotEmpty()) {
                // The version is not saved here. It is recorded when the dialog is confirmed,
                // cancelled or dismissed, so an unanswered prompt comes back on the next load.
                drugsToUpdate = changedDrugs
                showUpdateDrugsDialog = true
            } else {
                // Nothing differs, so this version is recorded and the comparison is skipped until
                // the app version rises again.
                prefs.saveInt("drug_update_prompt_version", currentVersion)
            }
        } else if (loadedDrugs.isEmpty()) {
            // With no saved drugs, the built-ins are about to be loaded fresh, so there is nothing
            // to compare for this version.
            prefs.saveInt("drug_update_prompt_version", currentVersion)
        }

        // Stays true when the list starts empty and receives all built-ins. Otherwise it becomes
        // true only if a built-in name is missing from the saved list and gets appended.
        var needsSave = true
        if (loadedDrugs.isEmpty()) {
            loadedDrugs.addAll(builtInDrugs)
        } else {
            val existingNames = loadedDrugs.map { it.name }.toSet()
            needsSave = false
            for (drug in builtInDrugs) {
                if (!existingNames.contains(drug.name)) {
                    loadedDrugs.add(drug)
                    needsSave = true
                }
            }
        }
        // The observable list is filled once with the merged result, then sorted.
        myDrugs.addAll(loadedDrugs)
        sortMyDrugs()
        // Also saves when the file did not exist, so converted older data or first-run built-ins
        // are written to the JSON file.
        if (needsSave || !fileExists) {
            saveMyDrugs(context, myDrugs)
            Log.d("DoseView", "Drugs updated and saved")
        }
    }

    // Apply a preloaded drug
    LaunchedEffect(preloadDrug) {
        // Copies the drug's values into the inputs and recomputes. It does not set selectedDrug,
        // so no drug name or reference card is shown for it.
        if (preloadDrug != null) {
            Log.d("DoseView", "preloadDrug not null")
            doseText       = preloadDrug.defaultDose.toString()
            drugAmountText = preloadDrug.drugAmount.toString()
            volumeText     = preloadDrug.volume.toString()
            drugUnit       = preloadDrug.drugUnit
            doseUnit       = preloadDrug.doseUnit
            rateUnit.intValue = preloadDrug.rateUnit
            // Asks the caller to clear the drug. The effect then reruns with a null key and does
            // nothing, so the same drug is not applied twice.
            onResetPreloadDrug()
            // Concentration is computed before the rate, following the same order as the input
            // callbacks.
            calculateStockConcentration()
            calcRate()
        }
    }
    //endregion

    //region ── Layout ───────────────────────────────────────────────────────
    Column(modifier = Modifier.padding(16.dp).verticalScroll(scrollState)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sheet visibility and the favorites filter are local to this row.
            var showDrugSelectionSheet by remember { mutableStateOf(false) }
            // Every shown assignment sets this to false, so the sheet receives the full list.
            var showFavoritesOnly      by remember { mutableStateOf(false) }

            // Opens the drug picker for premium users; everyone else gets the subscription dialog.
            Button(
                onClick = {
                    if (isPremiumUser) {
                        showFavoritesOnly = false
                        showDrugSelectionSheet = true
                    } else {
                        showSubscriptionDialog()
                    }
                },
                modifier = Modifier.weight(1f).fillMaxHeight(),
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            ) {
                // The heart icon marks that a drug is loaded; the search icon means none is.
                Icon(
                    if (selectedDrug != null) Icons.Filled.Favorite else Icons.Filled.Search,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    selectedDrug?.name ?: stringResource(R.string.select_drug),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Spacer(Modifier.width(8.dp))
            // Clears drugToEdit before asking the caller to open the editor, so the editor starts
            // from the current inputs rather than a previously edited drug.
            IconButton(
                onClick = {
                    if (isPremiumUser) {
                        drugToEdit = null
                        onAddDrugClick()
                    } else {
                        showSubscriptionDialog()
                    }
                },
                modifier = Modifier.background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.small)
            ) {
                Icon(Icons.Filled.Add, contentDescription = null)
            }
            Spacer(Modifier.width(8.dp))
            // Reset is not given the weight, drug-unit or dose-unit holders, so those values
            // survive it.
            IconButton(
                onClick = { reset() },
                modifier = Modifier.background(
                    MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f),
                    MaterialTheme.shapes.small
                )
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
            }

            if (showDrugSelectionSheet) {
                // Callbacks in order: select, dismiss, toggle favorite, delete, edit. Each
                // callback that changes the list saves it in a coroutine on the composition scope.
                DrugSelectionSheet(
                    if (showFavoritesOnly) myDrugs.filter { it.favorite } else myDrugs.toList(),
                    { drug ->
                        selectedDrug = drug
                        showDrugSelectionSheet = false
                        // selectedDrug is assigned first because loadSelectedDrug reads it from
                        // selectedDrugState.
                        loadSelectedDrug()
                    },
                    { showDrugSelectionSheet = false },
                    { drug ->
                        val index = myDrugs.indexOfFirst { it.id == drug.id }
                        if (index != -1) {
                            // Found by id and replaced with a copy whose favorite flag is flipped.
                            // Re-sorting follows because favorites can affect the order.
                            myDrugs[index] = drug.copy(favorite = !drug.favorite)
                            sortMyDrugs()
                            scope.launch { saveMyDrugs(context, myDrugs) }
                        }
                    },
                    { drug ->
                        myDrugs.remove(drug)
                        scope.launch { saveMyDrugs(context, myDrugs) }
                    },
                    { drug ->
                        drugToEdit = drug
                        showDrugSelectionSheet = false
                        onAddDrugClick()
                    }
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        // Weight is flagged when it is entered but not a positive value, or when any per-kg dose
        // unit is chosen with weight empty. For example, "mg/kg/hr" and "unit/kg/min" both contain
        // "/kg/".
        InputRow(
            stringResource(R.string.body_weight),
            weightText,
            {
                weightText = it
                calcRate()
            },
            onImeAction = { if (isInputComplete()) calculationComplete = true },
            onFocusChanged = { focused -> focusedLabel = if (focused) "weight" else "" },
            errorText = if ((weightText.isNotEmpty() && !isPositiveClinicalValue(weightText))
                || (doseUnit.contains("/kg/") && weightText.isEmpty())
            ) stringResource(R.string.required_positive_value) else null
        ) {
            // Both chips persist the choice and recompute, since calcRate reads
            // bodyWeightIsKgState.
            FilterChip(
                selected = bodyWeightIsKg,
                onClick = {
                    bodyWeightIsKg = true
                    prefs.saveBoolean("bodyWeightIsKg", true)
                    calcRate()
                },
                label = { Text("kg") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.error,
                    selectedLabelColor = MaterialTheme.colorScheme.errorContainer
                )
            )
            Spacer(Modifier.width(4.dp))
            FilterChip(
                selected = !bodyWeightIsKg,
                onClick = {
                    bodyWeightIsKg = false
                    prefs.saveBoolean("bodyWeightIsKg", false)
                    calcRate()
                },
                label = { Text("lb") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.error,
                    selectedLabelColor = MaterialTheme.colorScheme.errorContainer
                )
            )
        }

        Spacer(Modifier.height(16.dp))
        InputRow(
            stringResource(R.string.drug_amount),
            drugAmountText,
            {
                drugAmountText = it
                calculateStockConcentration()
                calcRate()
            },
            onImeAction = { if (isInputComplete()) calculationComplete = true },
            errorText = if (drugAmountText.isNotEmpty() && !isPositiveClinicalValue(drugAmountText))
                stringResource(R.string.required_positive_value) else null
        ) {
            // The unit index comes from indexOf on the chosen label. Switching to "unit" while the
            // dose unit is "mg/hr" makes it "unit/hr", because the old unit is not in the new
            // list.
            DropdownMenuField(drugUnits, drugUnits[drugUnit], { selected ->
                drugUnit = drugUnits.indexOf(selected)
                val units = if (drugUnit == 3) doseUnits[1] else doseUnits[0]
                if (!units.contains(doseUnit)) doseUnit = units[0]
                calculateStockConcentration()
                calcRate()
            })
        }

        Spacer(Modifier.height(16.dp))
        InputRow(
            stringResource(R.string.volume),
            volumeText,
            {
                volumeText = it
                calculateStockConcentration()
                calcRate()
            },
            onImeAction = { if (isInputComplete()) calculationComplete = true },
            errorText = if (volumeText.isNotEmpty() && !isPositiveClinicalValue(volumeText))
                stringResource(R.string.required_positive_value) else null
        ) {
            Text("ml")
        }

        Spacer(Modifier.height(16.dp))
        InputRow(
            stringResource(R.string.dose),
            doseText,
            {
                doseText = it
                // For example, typing 2.5 sets the slider maximum to 12.5. Text that does not
                // parse falls back to 100.
                sliderMax = doseText.toFloatOrNull()?.let { dose -> dose * 5 } ?: 100f
                println(sliderMax)
                calcRate()
            },
            onImeAction = { if (isInputComplete()) calculationComplete = true },
            errorText = if (doseText.isNotEmpty() && !isPositiveClinicalValue(doseText))
                stringResource(R.string.required_positive_value) else null
        ) {
            // The offered list follows drugUnit, so the dose units stay consistent with the mass
            // or "unit" drug unit.
            DropdownMenuField(if (drugUnit == 3) doseUnits[1] else doseUnits[0], doseUnit, { selected ->
                doseUnit = selected
                calcRate()
            })
        }
        if (showLowFlowWarning) {
            Text(
                stringResource(R.string.low_flow_rate_warning),
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The slider reads the dose from the text, using 0 when it does not parse. Sliding writes
        // the formatted value back into the text and recomputes.
        SliderWithMaxInput(
            doseText.toFloatOrNull() ?: 0f,
            { value ->
                doseText = formatClinicalValue(value)
                calcRate()
            },
            sliderMax,
            { sliderMax = it }
        )

        Spacer(Modifier.height(16.dp))
        // This card's position in the column feeds scrollPosition for the scroll-to-result effect.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.medium)
                .padding(16.dp)
                .onGloballyPositioned { coordinates ->
                    scrollPosition = coordinates.positionInParent().y.toInt()
                }
        ) {
            Text(
                stringResource(R.string.infusion_rate),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    infusionRateText.ifEmpty { "0.0" },
                    modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start
                )
                Spacer(Modifier.width(16.dp))
                DropdownMenuField(rateUnits, rateUnits[rateUnit.intValue], { selectedRateUnit ->
                    rateUnit.intValue = rateUnits.indexOf(selectedRateUnit)
                    calcRate()
                })
            }
            // The AI explanation and info buttons appear only once a rate exists.
            if (infusionRateText.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.2f))
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = {
                            if (!isPremiumUser) {
                                showSubscriptionDialog()
                            } else {
                                // The count is re-read from preferences on each tap. If the stored
                                // date is not today, the count is treated as 0, so a new day
                                // allows requests again.
                                val todayStr = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
                                val lastUsage = prefs.getString("ai_last_usage_date", "")
                                var usageCount = prefs.getInt("ai_daily_usage_count", 0)
                                if (todayStr != lastUsage) {
                                    usageCount = 0
                                }
                                // At or above the limit, only a toast with the count and limit
                                // appears. For example, a count of 5 with a limit of 5 blocks the
                                // request.
                                if (usageCount >= aiDailyLimit) {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.ai_daily_limit_reached, usageCount, aiDailyLimit),
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    // The dialog opens in its loading state before the request
                                    // starts. The request function receives the holders it needs
                                    // to write the answer and model name, update usage and clear
                                    // the loading flag.
                                    showAiDialog = true
                                    isAiLoading = true
                                    aiResponse = ""
                                    scope.launch {
                                        doseViewRequestAiExplanation(
                                            aiBackendClient, rateUnits, rateUnit, usageCount,
                                            prefs, todayStr, context, selectedDrugState, drugUnits, weightTextState,
                                            bodyWeightIsKgState, drugAmountTextState, drugUnitState, volumeTextState,
                                            doseTextState, doseUnitState, infusionRateTextState, aiResponseState,
                                            aiModelNameState, currentDailyUsageState, isAiLoadingState
                                        )
                                    }
                                }
                            }
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Icon(Icons.Filled.Star, contentDescription = null)
                    }
                    IconButton(onClick = { showAiInfoDialog = true }) {
                        Icon(Icons.Filled.Info, contentDescription = null)
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Shown only when concentration is positive, with one decimal in a fixed US locale. For
        // example, 2.0 with "mg" reads "2.0 mg/ml".
        if (stockConcentration > 0.0) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.stock_concentration) + "=",
                    modifier = Modifier.padding(start = 32.dp),
                    fontSize = 15.sp,
                    textAlign = TextAlign.End
                )
                Text(
                    String.format(Locale.US, "%.1f", stockConcentration) + " " + drugUnits[drugUnit] + "/ml",
                    modifier = Modifier.padding(5.dp),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
                // The percent value is displayed only when it is positive.
                if (stockConcentrationPercent > 0.0) {
                    Spacer(Modifier.width(16.dp))
                    Text(
                        formatClinicalValue(stockConcentrationPercent) + " %",
                        modifier = Modifier.padding(5.dp),
                        fontSize = 15.sp,
                        textAlign = TextAlign.Start
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        selectedDrug?.let { drug ->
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
                    // Built-in drugs carry a localized reference; others use the stored text
                    val referenceId = resId(drug.name)
                    // A drug name with a resource id shows that string; otherwise the stored
                    // reference text is used, and an empty result shows nothing.
                    val reference = if (referenceId == null) drug.reference else stringResource(referenceId)
                    if (reference.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            reference,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Receives the shared drop-factor and rate-unit holders and recomputes the rate when
        // either changes.
        DrugFactorView(dropFactor, rateUnit, { calcRate() })

        Spacer(Modifier.height(24.dp))
        // The error-report button appears only when the rate text parses to a positive number.
        val infusionRate = toClinicalDoubleOrNull(infusionRateText)
        if (infusionRate != null && infusionRate > 0.0) {
            ReportErrorButton({ showReportDialog = true })
            Spacer(Modifier.height(8.dp))
        }

        if (showReportDialog) {
            // Drug name and weight lines appear only when non-blank. Amount, volume and dose are
            // always included, even if empty.
            val calculationDetails = buildString {
                selectedDrug?.name?.takeIf { it.isNotBlank() }?.let { append("Drug: $it\n") }
                if (weightText.isNotBlank()) {
                    append("Weight: $weightText ${if (bodyWeightIsKg) "kg" else "lb"}\n")
                }
                append(stringResource(R.string.drug_amount) + ": ")
                append("$drugAmountText ${drugUnits[drugUnit]}\n")
                append(stringResource(R.string.volume) + ": $volumeText ml\n")
                append(stringResource(R.string.dose) + ": $doseText $doseUnit")
            }
            ReportErrorDialog(
                stringResource(R.string.dose_calc),
                calculationDetails,
                stringResource(R.string.infusion_rate) + ": " + infusionRateText + " " + rateUnits[rateUnit.intValue],
                { showReportDialog = false }
            )
        }

        // Shares the calculation as plain text through a system chooser, wrapping the link built
        // by calcRate in a localized sentence.
        if (shareDeepLink.isNotEmpty()) {
            TextButton(
                onClick = {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    val shareText = context.getString(
                        R.string.this_is_the_data_from_super_infusion_calculator_install_the_app_to_view_the_data,
                        shareDeepLink
                    )
                    intent.putExtra(Intent.EXTRA_TEXT, shareText)
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_data)))
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Filled.Share, contentDescription = null)
            }
        }

        // Shows the current usage count against the daily limit, taken from currentDailyUsage.
        if (showAiInfoDialog) {
            AlertDialog(
                onDismissRequest = { showAiInfoDialog = false },
                confirmButton = {
                    TextButton(onClick = { showAiInfoDialog = false }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                title = { Text("AI") },
                text = {
                    Column {
                        Text(stringResource(R.string.ai_trial_info))
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.ai_limit_info, currentDailyUsage, aiDailyLimit))
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.ai_suspend_info))
                    }
                }
            )
        }

        // Shows a spinner while isAiLoading is true; afterwards it shows the scrollable answer,
        // model label and disclaimer.
        if (showAiDialog) {
            AlertDialog(
                onDismissRequest = { showAiDialog = false },
                confirmButton = {
                    TextButton(onClick = { showAiDialog = false }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                title = { Text("AI") },
                text = {
                    if (isAiLoading) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(8.dp))
                            Text(stringResource(R.string.ai_analyzing))
                        }
                    } else {
                        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                            Text(aiResponse.orEmpty())
                            Spacer(Modifier.height(16.dp))
                            HorizontalDivider()
                            Spacer(Modifier.height(8.dp))
                            Text(
                                stringResource(R.string.ai_model_label, aiModelName.orEmpty()),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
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

        if (showAddDrugSheet) {
            // Skipping the partially expanded state makes the editor open fully.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = { onDismissAddDrugSheet() },
                sheetState = sheetState
            ) {
                // The editor gets the drug being edited, or null, plus a template built from the
                // current inputs. Numbers that do not parse become 0.0, and the template is marked
                // as a favorite.
                AdvancedDrugEditorView(
                    context,
                    drugToEdit,
                    Drug(
                        name = "",
                        doseUnit = doseUnit,
                        rateUnit = rateUnit.intValue,
                        drugAmount = drugAmountText.toDoubleOrNull() ?: 0.0,
                        volume = volumeText.toDoubleOrNull() ?: 0.0,
                        drugUnit = drugUnit,
                        defaultDose = doseText.toDoubleOrNull() ?: 0.0,
                        reference = "",
                        favorite = true
                    ),
                    { savedDrug ->
                        val index = myDrugs.indexOfFirst { it.id == savedDrug.id }
                        // Replaces the drug with the same id, or appends it as new, then saves and
                        // closes the sheet.
                        if (index != -1) myDrugs[index] = savedDrug else myDrugs.add(savedDrug)
                        scope.launch { saveMyDrugs(context, myDrugs) }
                        drugToEdit = null
                        onDismissAddDrugSheet()
                    },
                    onDismissAddDrugSheet
                )
            }
        }

        // Confirming, cancelling and dismissing all record the current version code, so the prompt
        // does not repeat for this version. Only confirming applies the updated values.
        if (showUpdateDrugsDialog) {
            AlertDialog(
                onDismissRequest = {
                    showUpdateDrugsDialog = false
                    val versionCode = try {
                        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
                    } catch (e: Exception) {
                        0
                    }
                    prefs.saveInt("drug_update_prompt_version", versionCode)
                },
                confirmButton = {
                    TextButton(onClick = {
                        for (updated in drugsToUpdate) {
                            val index = myDrugs.indexOfFirst { it.name == updated.name }
                            if (index != -1) {
                                // The built-in values replace the user's copy, but that copy's id
                                // and favorite flag are kept, so the selection and the favorites
                                // order are preserved.
                                myDrugs[index] = updated.copy(id = myDrugs[index].id, favorite = myDrugs[index].favorite)
                            }
                        }
                        showUpdateDrugsDialog = false
                        val versionCode = try {
                            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
                        } catch (e: Exception) {
                            0
                        }
                        prefs.saveInt("drug_update_prompt_version", versionCode)
                        scope.launch { saveMyDrugs(context, myDrugs) }
                    }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showUpdateDrugsDialog = false
                        val versionCode = try {
                            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
                        } catch (e: Exception) {
                            0
                        }
                        prefs.saveInt("drug_update_prompt_version", versionCode)
                    }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                title = { Text("Update drugs") },
                text = { Text("Updated data is available for some built-in drugs.") }
            )
        }
    }
    //endregion
}
