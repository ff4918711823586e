package com.pelvonor.ivdrugs

// Data class to hold file contents and name for import confirmation
private data class PendingDrugImport(
    val fileName: String,
    val contents: String,
    val validCount: Int,
    val invalidCount: Int
)
