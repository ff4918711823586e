/*
 * Lays out the drug selection sheet's lazy list in a fixed order: a favorites section, a divider,
 * a general drugs section, and then an empty-state row. A section is emitted only when its list
 * has entries. Both sections render their rows through OthersItemContent, get row keys from
 * OthersKeyFunction and get content types from OthersContentType. The caller supplies the three
 * lists, and this class only arranges them and forwards the four drug callbacks to every row.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.res.stringResource

internal class DrugSelectionSheetContent(
    private val favorites: List<Drug>,
    private val others: List<Drug>,
    private val filteredDrugs: List<Drug>,
    private val onDrugSelected: (Drug) -> Unit,
    private val onToggleFavorite: (Drug) -> Unit,
    private val onDelete: (Drug) -> Unit,
    private val onEdit: (Drug) -> Unit,
) : Function1<LazyListScope, Unit> {
    override operator fun invoke(lazyColumn: LazyListScope) {
        if (favorites.isNotEmpty()) {
            lazyColumn.item { DrugSelectionSectionHeader(stringResource(R.string.favorites)) }

            // Every row's content type is null, so all rows in both sections count as a single
            // content type.
            val favoritesContent = OthersItemContent(favorites, onDrugSelected, onToggleFavorite, onDelete, onEdit)
            // Compose requires keys unique across the whole list, so rows are keyed by the drug's id.
            lazyColumn.items(
                count = favorites.size,
                key = OthersKeyFunction({ it.id }, favorites),
                contentType = OthersContentType({ null }, favorites),
            ) { index -> favoritesContent(index) }

            // The divider is emitted only inside the favorites branch, so it appears only when
            // both sections are present.
            if (others.isNotEmpty()) {
                lazyColumn.item { HorizontalDivider() }
            }
        }

        if (others.isNotEmpty()) {
            lazyColumn.item { DrugSelectionSectionHeader(stringResource(R.string.drugs)) }

            val othersContent = OthersItemContent(others, onDrugSelected, onToggleFavorite, onDelete, onEdit)
            lazyColumn.items(
                count = others.size,
                key = OthersKeyFunction({ it.id }, others),
                contentType = OthersContentType({ null }, others),
            ) { index -> othersContent(index) }
        }

        // This check looks only at filteredDrugs and not at favorites or others, so the empty
        // state depends solely on that list.
        if (filteredDrugs.isEmpty()) {
            lazyColumn.item { DrugSelectionEmptyState() }
        }
    }
}
