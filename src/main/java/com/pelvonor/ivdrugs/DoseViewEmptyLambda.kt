/*
 * A single shared object for passing wherever an empty () -> Unit callback is needed.
 */
package com.pelvonor.ivdrugs

/**
 * No-op callback: invoking it has no effect and changes no state.
 */
object DoseViewEmptyLambda : () -> Unit {
    override fun invoke() {
    }
}
