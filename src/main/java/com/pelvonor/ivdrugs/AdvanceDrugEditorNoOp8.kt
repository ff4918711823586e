package com.pelvonor.ivdrugs

private fun advanceDrugEditorNoOp() = { }
