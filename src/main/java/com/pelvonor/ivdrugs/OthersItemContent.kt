/*
 * Renders one row for a given index. It looks up the drug at that index in items and passes it,
 * with all four callbacks, to DrugListItem. The index must be within the bounds of items.
 */
package com.pelvonor.ivdrugs

import androidx.compose.runtime.Composable

internal class OthersItemContent(
    private val items: List<Drug>,
    private val onDrugSelected: (Drug) -> Unit,
    private val onToggleFavorite: (Drug) -> Unit,
    private val onDelete: (Drug) -> Unit,
    private val onEdit: (Drug) -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        val drug = items[index]
        DrugListItem(
            drug,
            onDrugSelected,
            onToggleFavorite,
            onDelete,
            onEdit,
        )
    }
}
