/*
 * Settings screen together with the file import path for the saved drug lists. Export and import
 * use the system document picker. On import, importMyDrugs or importMyAdvanceDrugs reads the
 * chosen file on Dispatchers.IO and fills pendingImport, which this view shows as a preview
 * dialog. Only confirming that dialog writes the text into the app's files directory and calls
 * onDataRefresh. The default-tab choice is stored at once, while clearing and subscribing each
 * pass through their own confirmation dialog, and the isValidForImport checks decide which entries
 * an import counts as valid.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings sheet: default tab, backup and restore of both drug lists, clearing the advance
 * list, the subscription state and rating the app. onDataRefresh runs after a list file changes.
 */
@Composable
fun SettingView(store: Store, onDataRefresh: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Built anew on each recomposition; it holds nothing beyond the preferences handle.
    val manager = PreferencesManager(context)
    // Read once when first composed; later changes come from the rows below, which update the
    // state and the stored value together.
    val defaultTab = remember { mutableIntStateOf(manager.getInt("default_tab", 0)) }
    val pendingImport = remember { mutableStateOf<PendingDrugImport?>(null) }
    val showClearAdvanceDrugsDialog = remember { mutableStateOf(false) }
    val showSubscriptionDialog = remember { mutableStateOf(false) }

    // File work runs on Dispatchers.IO; the readers and writers switch to Main for their messages.
    val exportMyDrugsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) coroutineScope.launch(Dispatchers.IO) { exportMyDrugs(context, uri) }
    }
    val exportAdvanceDrugsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) coroutineScope.launch(Dispatchers.IO) { exportAdvanceDrugs(context, uri) }
    }
    // OpenDocument returns null when the picker is cancelled, so nothing is read then and the
    // pending import stays unset.
    val importMyDrugsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) coroutineScope.launch(Dispatchers.IO) { importMyDrugs(context, uri, pendingImport) }
    }
    val importAdvanceDrugsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) coroutineScope.launch(Dispatchers.IO) { importMyAdvanceDrugs(context, uri, pendingImport) }
    }

    // Scrolls vertically so every section stays reachable on short screens.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(stringResource(R.string.settings), style = MaterialTheme.typography.titleLarge)

        // The tab a premium user opens on next time, in the order of the navigation bar.
        Text(stringResource(R.string.default_tab), style = MaterialTheme.typography.titleMedium)
        // The list position doubles as the stored value, so 0, 1 and 2 must keep this order.
        listOf(R.string.dose_calc, R.string.rate_calc, R.string.advance_calc).forEachIndexed { index, name ->
            Row(
                modifier = Modifier.fillMaxWidth().selectable(selected = defaultTab.intValue == index, onClick = {
                    defaultTab.intValue = index
                    manager.saveInt("default_tab", index)
                }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null so the row, through selectable, is the single tap target for
                // each option.
                RadioButton(selected = defaultTab.intValue == index, onClick = null)
                Text(stringResource(name))
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        Text(stringResource(R.string.data_management), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.backup_and_restore_your_custom_drug_lists), style = MaterialTheme.typography.bodySmall)
        // The file name is only a suggestion shown in the save picker; the user may rename it.
        TextButton(onClick = { exportMyDrugsLauncher.launch(Data.MY_DRUGS_JSON) }) { Text(stringResource(R.string.export_basic_drugs)) }
        TextButton(onClick = { importMyDrugsLauncher.launch(arrayOf("application/json")) }) { Text(stringResource(R.string.import_basic_drugs)) }
        TextButton(onClick = { exportAdvanceDrugsLauncher.launch(Data.MY_ADVANCE_DRUGS_JSON) }) { Text(stringResource(R.string.export_advanced_drugs)) }
        TextButton(onClick = { importAdvanceDrugsLauncher.launch(arrayOf("application/json")) }) { Text(stringResource(R.string.import_advanced_drugs)) }
        // This only opens the confirmation dialog further down.
        TextButton(onClick = { showClearAdvanceDrugsDialog.value = true }) {
            Text(stringResource(R.string.clear_advance_custom_drugs), color = MaterialTheme.colorScheme.error)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        Text(stringResource(R.string.subscription_status), style = MaterialTheme.typography.titleMedium)
        Text(
            when {
                // isSubscription is tested before isPurchase, so a user with both sees the
                // subscription line.
                store.isSubscription -> stringResource(R.string.you_have_an_active_subscription)
                store.isPurchase -> stringResource(R.string.you_have_purchased_the_full_version)
                else -> stringResource(R.string.get_full_access_with_a_subscription)
            }
        )
        if (!store.isPremiumUser()) {
            TextButton(onClick = { showSubscriptionDialog.value = true }) { Text(stringResource(R.string.subscribe_now)) }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        TextButton(onClick = OpenRatingPageAction(context)) { Text(stringResource(R.string.rate_the_app)) }
    }

    // Confirming writes the chosen file over the list it replaces; cancelling leaves the list as is.
    pendingImport.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingImport.value = null },
            title = { Text(stringResource(R.string.import_preview_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.import_valid_summary, pending.total))
                    Text(stringResource(R.string.import_invalid_summary, pending.corrupted))
                    Text(stringResource(R.string.import_replaces_existing))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingImport.value = null
                    coroutineScope.launch {
                        // The dialog was already closed above; the target file is then fully
                        // overwritten on IO, and onDataRefresh runs only after the write, back on
                        // the scope's own dispatcher.
                        withContext(Dispatchers.IO) { File(context.filesDir, pending.fileName).writeText(pending.fileContents) }
                        onDataRefresh()
                    }
                }) { Text(stringResource(R.string.confirm_import)) }
            },
            dismissButton = { TextButton(onClick = { pendingImport.value = null }) { Text(stringResource(R.string.cancel)) } }
        )
    }

    // Both dismiss paths share HideClearAdvanceDrugsDialog; only Clear hands the scope, context
    // and refresh callback to ClearAdvanceDrugsClick.
    if (showClearAdvanceDrugsDialog.value) {
        AlertDialog(
            onDismissRequest = HideClearAdvanceDrugsDialog(showClearAdvanceDrugsDialog),
            title = { Text(stringResource(R.string.confirm_clear_advance_custom_drugs)) },
            text = { Text(stringResource(R.string.are_you_sure_you_want_to_clear_all_advance_custom_drugs)) },
            confirmButton = {
                TextButton(onClick = ClearAdvanceDrugsClick(coroutineScope, context, onDataRefresh, showClearAdvanceDrugsDialog)) {
                    Text(stringResource(R.string.clear))
                }
            },
            dismissButton = {
                TextButton(onClick = HideClearAdvanceDrugsDialog(showClearAdvanceDrugsDialog)) { Text(stringResource(R.string.cancel)) }
            }
        )
    }

    if (showSubscriptionDialog.value) {
        // Shown only while the flag is set; the free-trial flag and price are read from store at
        // each recomposition.
        SubscriptionDialog(
            store.subscriptionHasFreeTrial(),
            store.subscriptionDisplayPrice(),
            HideSubscriptionDialogAction(showSubscriptionDialog),
            PurchaseSubscriptionAction(store)
        )
    }
}

/**
 * Reads a chosen myDrugs.json backup into pendingImport for confirmation, like importMyAdvanceDrugs.
 */
suspend fun importMyDrugs(
    context: Context,
    uri: Uri,
    pendingImport: MutableState<PendingDrugImport?>
) {
    // The outer try turns any failure that is not a JSON syntax error, such as an unreadable uri,
    // into a log entry and the generic import-failed message.
    try {
        // A provider that yields no stream ends the import with no message and no pending import.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return
        inputStream.use { stream ->
            val fileContents = stream.bufferedReader().use { it.readText() }

            try {
                // Size is measured in UTF-8 bytes of the decoded text; above 1,000,000 bytes the
                // text goes to updateMyDrugsImport without being parsed here.
                if (fileContents.toByteArray().size > 1_000_000) {
                    withContext(Dispatchers.Main) {
                        updateMyDrugsImport(fileContents, pendingImport)
                    }
                    return
                }

                // Gson returns null for empty or whitespace-only input, which leads to the
                // invalid-format message below rather than an exception.
                val drugs = Gson().fromJson(fileContents, Array<Drug>::class.java)

                if (drugs != null) {
                    // Every parsed entry is kept and passed on, and valid ones are only counted,
                    // e.g. three entries with one blank name give validDrugs 2.
                    val validDrugs = drugs.count { it.isValidForImport() }
                    withContext(Dispatchers.Main) {
                        updateMyDrugsImportCount(fileContents, validDrugs, drugs, pendingImport)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showInvalidDrugsFormat(context)
                    }
                }
            } catch (e: JsonSyntaxException) {
                // Malformed JSON, or JSON that is not an array of drugs, gets its own message
                // instead of the generic failure.
                withContext(Dispatchers.Main) {
                    showInvalidDrugsJson(context)
                }
            }
        }
    } catch (e: Exception) {
        Log.e("SettingView", "Import failed for myDrugs.json", e)
        // The message helper is called on Main, like every other message path in this function.
        withContext(Dispatchers.Main) {
            showDrugsImportFailed(context)
        }
    }
}

/**
 * The dose calculator needs a name, a dose unit and a stock of drug amount in volume. Gson leaves
 * missing strings null and missing numbers 0.
 */
fun Drug.isValidForImport(): Boolean =
    !name.isNullOrBlank() && !doseUnit.isNullOrBlank() && drugAmount > 0 && volume > 0

/**
 * Every calculation method starts from the stock solution: drug amount in volume.
 */
fun AdvanceDrug.isValidForImport(): Boolean =
    !name.isNullOrBlank() && drugAmount > 0 && volume > 0
