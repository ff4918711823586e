/*
 * A handler that does nothing, for slots that require a no-argument callback.
 */
package com.pelvonor.ivdrugs

internal object NoOpAction : Function0<Unit> {
    override operator fun invoke() {}
}
