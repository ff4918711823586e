/*
 * Supplies a single stateless object for any place that needs a () -> Unit callback.
 */
package com.pelvonor.ivdrugs

/**
 * A no-op () -> Unit; invoking it has no effect and keeps no state.
 */
internal object AdvanceViewEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
