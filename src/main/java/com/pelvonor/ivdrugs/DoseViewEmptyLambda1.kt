package com.pelvonor.ivdrugs

/**
 * No-op callback: invoking it has no effect and changes no state.
 */
object DoseViewEmptyLambda1 : () -> Unit {
    override fun invoke() {
    }
}
