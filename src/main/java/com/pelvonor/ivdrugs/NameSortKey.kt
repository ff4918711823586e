/*
 * Sort keys that order both drug types by their name strings.
 */
package com.pelvonor.ivdrugs

internal object NameSortKey : (AdvanceDrug) -> Comparable<*> {
    override fun invoke(drug: AdvanceDrug): Comparable<*> = drug.name
}

val DrugNameSortKey: (Drug) -> Comparable<*> = { it -> it.name }
