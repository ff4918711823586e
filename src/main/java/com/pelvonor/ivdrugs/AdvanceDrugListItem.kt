/*
 * Shows the saved advance drugs in a bottom sheet and draws each drug as a row with favorite, edit
 * and delete controls. On every recomposition the sheet filters the list by the search text and
 * sorts it. It then splits the result into favorites and the rest and passes both parts, plus the
 * full filtered list, to AdvanceDrugSelectionSheetContent for the LazyColumn. Rows only report
 * taps through the callbacks they are given; changing and saving the list is left to the caller.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The advance drug list as a sheet: a search field and the list body that
 * AdvanceDrugSelectionSheetContent lays out, favorites first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AdvanceDrugSelectionSheet(
    drugs: List<AdvanceDrug>,
    onDrugSelected: (AdvanceDrug) -> Unit,
    onDismiss: () -> Unit,
    onToggleFavorite: (AdvanceDrug) -> Unit,
    onDelete: (AdvanceDrug) -> Unit,
    onEdit: (AdvanceDrug) -> Unit,
) {
    // Lives only while the sheet is in composition, so a sheet that is closed and reopened starts
    // with an empty search.
    val searchText = remember { mutableStateOf("") }
    // The search text is trimmed and matched without case; "hep" keeps "Heparin". An empty search
    // matches every name. Sorting uses AdvanceViewSortFavorite first, then AdvanceViewSortName.
    val filteredDrugs = drugs
        .filter { it.name.contains(searchText.value.trim(), ignoreCase = true) }
        .sortedWith(compareBy(AdvanceViewSortFavorite, AdvanceViewSortName))
    // skipPartiallyExpanded opens the sheet at full height, so the search field and the list are
    // visible at once.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Text(stringResource(R.string.select_a_drug), style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                label = { Text(stringResource(R.string.search)) },
                singleLine = true
            )
            // filter keeps the sorted order, so each of the two sections stays in the order set
            // above.
            LazyColumn(
                content = AdvanceDrugSelectionSheetContent(
                    filteredDrugs.filter { it.favorite },
                    filteredDrugs.filterNot { it.favorite },
                    filteredDrugs,
                    onDrugSelected,
                    onToggleFavorite,
                    onDelete,
                    onEdit
                )
            )
        }
    }
}

/**
 * Label drawn above a group of drugs, in the primary color.
 */
@Composable
internal fun AdvanceDrugSelectionSectionHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * Full-width message meaning that no drug is listed.
 */
@Composable
internal fun AdvanceDrugSelectionEmptyState() {
    Text(
        stringResource(R.string.no_drugs_found),
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * One saved drug: tap selects it, the star toggles favorite, edit opens the editor, delete asks
 * first.
 */
@Composable
internal fun AdvanceDrugListItem(
    drug: AdvanceDrug,
    onClick: (AdvanceDrug) -> Unit,
    onToggleFavorite: (AdvanceDrug) -> Unit,
    onDelete: (AdvanceDrug) -> Unit,
    onEdit: (AdvanceDrug) -> Unit,
) {
    // Each row has its own flag, so one row's delete dialog does not affect other rows.
    val showDeleteDialog = remember { mutableStateOf(false) }
    // A tap on the row selects the drug. The icon buttons are separate click targets inside the
    // row.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = itemClickAction(onClick, drug)).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(drug.name, style = MaterialTheme.typography.bodyLarge)
            // An empty reference adds no second line. A long reference is cut to one line.
            if (drug.reference.isNotEmpty()) {
                Text(
                    drug.reference,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1
                )
            }
        }
        // favoriteIcon(drug) draws the button content from this drug's state.
        IconButton(onClick = toggleFavoriteAction(onToggleFavorite, drug), content = favoriteIcon(drug))
        IconButton(onClick = editAction(onEdit, drug)) {
            Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.edit))
        }
        // Delete only opens the dialog. onDelete is reached only through the confirm button.
        IconButton(onClick = { showDeleteDialog.value = true }) {
            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete))
        }
    }
    if (showDeleteDialog.value) {
        // Tapping outside the dialog and pressing Cancel use the same action to close it.
        AlertDialog(
            onDismissRequest = dismissDeleteDialogAction(showDeleteDialog),
            confirmButton = {
                TextButton(onClick = deleteConfirmAction(onDelete, drug, showDeleteDialog)) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = dismissDeleteDialogAction(showDeleteDialog)) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.confirm_delete_drug)) },
            text = { Text(stringResource(R.string.are_you_sure_you_want_to_delete_the_drug) + " " + drug.name + "?") }
        )
    }
}
