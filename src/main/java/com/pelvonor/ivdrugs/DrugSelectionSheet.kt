/*
 * Bottom-sheet drug picker: a search box narrows the given drugs, the matches are sorted and split
 * into favorite and other groups, and DrugSelectionSheetContent turns those lists into the
 * LazyColumn body. Each DrugListItem row owns its own delete-confirmation state. It forwards
 * select, favorite, edit and delete to the callbacks passed down from the sheet. The caller
 * therefore changes the drug list, and the sheet re-filters it on the next recomposition.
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
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The Dose tab's drug list: a search field over the drugs, favorites first, each group by name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DrugSelectionSheet(
    drugs: List<Drug>,
    onSelect: (Drug) -> Unit,
    onDismiss: () -> Unit,
    onToggleFavorite: (Drug) -> Unit,
    onDelete: (Drug) -> Unit,
    onEdit: (Drug) -> Unit,
) {
    // Search text lives only while the sheet is in composition, so each new opening starts with an
    // empty search.
    val searchText = remember { mutableStateOf("") }
    // Recomputed on every recomposition from the current drugs and text; the trimmed query is
    // matched case-insensitively anywhere in the name, and an empty query matches every drug, e.g.
    // " ket " finds "Ketamine".
    val filteredDrugs = drugs.filter { it.name.contains(searchText.value.trim(), ignoreCase = true) }
        .sortedWith(compareBy(DrugFavoriteSortKey, DrugNameSortKey))
    // Splitting after sorting keeps the sort order inside each group.
    val favorites = filteredDrugs.filter { it.favorite }
    val others = filteredDrugs.filterNot { it.favorite }
    // skipPartiallyExpanded opens the sheet fully at once rather than stopping at half height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        OutlinedTextField(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            label = { Text(stringResource(R.string.search)) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true
        )
        // The body builder receives both groups, the combined list and every row callback
        // together.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            content = DrugSelectionSheetContent(favorites, others, filteredDrugs, onSelect, onToggleFavorite, onDelete, onEdit)
        )
    }
}

/**
 * Bold primary-colored title placed above a group of rows.
 */
@Composable
internal fun DrugSelectionSectionHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * Full-width muted line showing the no_drugs_found text.
 */
@Composable
internal fun DrugSelectionEmptyState() {
    Text(
        stringResource(R.string.no_drugs_found),
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * One row of the drug list: tapping it selects the drug; the star, edit and delete buttons act on
 * it, delete only after the confirmation dialog.
 */
@Composable
fun DrugListItem(
    drug: Drug,
    onDrugSelected: (Drug) -> Unit,
    onToggleFavorite: (Drug) -> Unit,
    onDelete: (Drug) -> Unit,
    onEdit: (Drug) -> Unit,
) {
    // Each row keeps its own dialog flag, so only the tapped row's dialog opens.
    val showDeleteDialog = remember { mutableStateOf(false) }
    // drug.drugUnit indexes this list, e.g. 0 shows mg and 3 shows unit; an index outside 0..3
    // shows no unit instead of throwing.
    val drugUnits = listOf("mg", "g", "μg", "unit")
    // clickable comes before padding, so the whole row including its padding selects the drug; the
    // icon buttons sit inside it and take their own taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onDrugSelected(drug) }.padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
            Text(drug.name, style = MaterialTheme.typography.bodyLarge)
            Text(
                "${formatClinicalValue(drug.drugAmount)} ${drugUnits.getOrElse(drug.drugUnit) { "" }} / " +
                    "${formatClinicalValue(drug.volume)} ml, ${formatClinicalValue(drug.defaultDose)} ${drug.doseUnit}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The icon reflects drug.favorite as passed in; the star changes only after the caller
        // updates the drug and this row recomposes.
        IconButton(onClick = { onToggleFavorite(drug) }) {
            Icon(
                if (drug.favorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = stringResource(R.string.favorite)
            )
        }
        IconButton(onClick = EditDrugAction(onEdit, drug)) {
            Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.edit_drug))
        }
        IconButton(onClick = ShowDeleteDialogAction(showDeleteDialog)) {
            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete))
        }
    }
    // The dialog is composed outside the Row and shows only while this row's flag is true; Cancel
    // and outside taps both go through DismissDeleteDialogAction.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = DismissDeleteDialogAction(showDeleteDialog),
            confirmButton = {
                TextButton(onClick = ConfirmDeleteAction(onDelete, drug, showDeleteDialog)) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = DismissDeleteDialogAction(showDeleteDialog)) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.confirm_delete_drug)) },
            text = { Text(stringResource(R.string.are_you_sure_you_want_to_delete_the_drug)) }
        )
    }
}
