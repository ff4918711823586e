/*
 * Returns an empty callback that does nothing when invoked.
 */
package com.pelvonor.ivdrugs

internal fun advanceDrugEditorNoOp() = { }
