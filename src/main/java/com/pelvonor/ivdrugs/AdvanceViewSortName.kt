package com.pelvonor.ivdrugs

/**
 * Sort key that orders drugs by their name string.
 */
internal object AdvanceViewSortName: (AdvanceDrug) -> Comparable<*> {
    override fun invoke(drug: AdvanceDrug): Comparable<*> {
        return drug.name
    }
}
