package com.pelvonor.ivdrugs

// Data class to hold file contents and name for import confirmation
data class PendingDrugImport(
    val fileName: String,
    val fileContents: String,
    val total: Int,
    val corrupted: Int
)
