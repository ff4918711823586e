/*
 * Sort selector that orders drugs by name, using String's case-sensitive natural order.
 */
package com.pelvonor.ivdrugs

internal object DrugNameKey : Function1<Drug, Comparable<*>> {
    override operator fun invoke(it: Drug): String = it.name
}
