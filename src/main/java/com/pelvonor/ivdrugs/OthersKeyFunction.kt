/*
 * Maps a row index to a row key by applying key to the drug at that index.
 */
package com.pelvonor.ivdrugs

internal class OthersKeyFunction(
    private val key: Function1<Drug, Any>,
    private val items: List<Drug>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
