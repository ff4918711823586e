/*
 * Sort keys that put favorites first for both drug types, because false sorts before true.
 */
package com.pelvonor.ivdrugs

internal object FavoriteSortKey : (AdvanceDrug) -> Comparable<*> {
    override fun invoke(drug: AdvanceDrug): Comparable<*> = !drug.favorite
}

val DrugFavoriteSortKey: (Drug) -> Comparable<*> = { it -> !it.favorite }
