package com.pelvonor.ivdrugs

private object FavoriteSortKey : (AdvanceDrug) -> Comparable<*> {
    /**
     * Negated so that in an ascending sort favorites (false) come before the rest (true).
     */
    override fun invoke(drug: AdvanceDrug): Comparable<*> = !drug.favorite
}
