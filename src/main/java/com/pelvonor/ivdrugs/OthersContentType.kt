/*
 * Maps a row index to the content type of the drug at that index.
 */
package com.pelvonor.ivdrugs

internal class OthersContentType(
    private val contentType: Function1<Drug, Any?>,
    private val items: List<Drug>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
