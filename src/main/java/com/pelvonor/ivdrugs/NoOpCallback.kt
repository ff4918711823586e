/*
 * Private callback that takes no arguments and does nothing when invoked.
 */
package com.pelvonor.ivdrugs

private object NoOpCallback : () -> Unit {
    override fun invoke() = Unit
}
