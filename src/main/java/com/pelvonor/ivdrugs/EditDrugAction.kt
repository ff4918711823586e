/*
 * Binds one drug to the edit callback, making it a no-argument handler.
 */
package com.pelvonor.ivdrugs

internal class EditDrugAction(
    private val onEditDrug: (Drug) -> Unit,
    private val drug: Drug,
) : Function0<Unit> {
    override operator fun invoke() {
        onEditDrug(drug)
    }
}
