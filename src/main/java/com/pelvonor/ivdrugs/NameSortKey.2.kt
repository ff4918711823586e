package com.pelvonor.ivdrugs

/**
 * Raw String comparison is case-sensitive, so uppercase names sort before lowercase ones.
 */
val NameSortKey: (Drug) -> Comparable<*> = { it -> it.name }
