package com.pelvonor.ivdrugs

/**
 * Sort key that puts favorites first, since false sorts before true.
 */
internal object AdvanceViewSortFavorite: (AdvanceDrug) -> Comparable<*> {
    override fun invoke(drug: AdvanceDrug): Comparable<*> {
        return !drug.favorite
    }
}
