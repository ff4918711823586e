package com.pelvonor.ivdrugs

/**
 * Negated so favorites sort first, since false orders before true.
 */
val FavoriteSortKey: (Drug) -> Comparable<*> = { it -> !it.favorite }
