/*
 * Suspending pass-through that hands the Context and the observable drug list to saveMyDrugs
 * unchanged.
 */
package com.pelvonor.ivdrugs

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Delegates entirely to saveMyDrugs, suspending until that call finishes.
 */
suspend fun doseViewSaveMyDrugs(context: Context, myDrugs: SnapshotStateList<Drug>) {
    saveMyDrugs(context, myDrugs)
}
