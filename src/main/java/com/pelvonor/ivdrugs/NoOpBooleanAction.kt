/*
 * A handler that ignores its Boolean argument, for slots that need a Boolean callback.
 */
package com.pelvonor.ivdrugs

internal object NoOpBooleanAction : Function1<Boolean, Unit> {
    override operator fun invoke(it: Boolean) {}
}
