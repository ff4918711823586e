/*
 * Sort selector where false orders before true, so favorites sort before non-favorites.
 */
package com.pelvonor.ivdrugs

internal object NotFavoriteKey : Function1<Drug, Comparable<*>> {
    override operator fun invoke(it: Drug): Boolean = it.favorite.not()
}
