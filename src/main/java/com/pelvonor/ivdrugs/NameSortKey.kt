package com.pelvonor.ivdrugs

private object NameSortKey : (AdvanceDrug) -> Comparable<*> {
    /**
     * Plain String comparison, so it is case-sensitive: uppercase letters sort before lowercase.
     */
    override fun invoke(drug: AdvanceDrug): Comparable<*> = drug.name
}
