/*
 * Builds the rows of a lazy list for picking a drug: an optional favorites section, then an
 * optional section for the other drugs, then an empty-state row. An instance is a LazyListScope
 * function, so it can be passed wherever LazyColumn content is expected. Every drug row gets the
 * same four callbacks for selecting, favoriting, deleting and editing.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.res.stringResource

internal class AdvanceDrugSelectionSheetContent(
    private val favorites: List<AdvanceDrug>,
    private val others: List<AdvanceDrug>,
    private val filteredDrugs: List<AdvanceDrug>,
    private val onDrugSelected: (AdvanceDrug) -> Unit,
    private val onToggleFavorite: (AdvanceDrug) -> Unit,
    private val onDelete: (AdvanceDrug) -> Unit,
    private val onEdit: (AdvanceDrug) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        if (favorites.isNotEmpty()) {
            lazyColumn.item { AdvanceDrugSelectionSectionHeader(text = stringResource(R.string.favorites)) }
            // Keys must be unique across the whole lazy list, so rows are keyed by the drug's id.
            lazyColumn.items(favorites, key = { drug -> drug.id }) { drug ->
                AdvanceDrugListItem(drug, onDrugSelected, onToggleFavorite, onDelete, onEdit)
            }
            // The divider is added only when both sections are shown, so it never follows the last
            // section.
            if (others.isNotEmpty()) lazyColumn.item { HorizontalDivider() }
        }
        if (others.isNotEmpty()) {
            lazyColumn.item { AdvanceDrugSelectionSectionHeader(text = stringResource(R.string.drugs)) }
            lazyColumn.items(others, key = { drug -> drug.id }) { drug ->
                AdvanceDrugListItem(drug, onDrugSelected, onToggleFavorite, onDelete, onEdit)
            }
        }
        // This checks filteredDrugs rather than the two lists above, so that list alone decides
        // whether the empty state appears.
        if (filteredDrugs.isEmpty()) lazyColumn.item { AdvanceDrugSelectionEmptyState() }
    }
}
