/*
 * Suspending wrapper that passes the Context and the observable advance drug list to
 * saveMyAdvanceDrugs.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Only forwards to saveMyAdvanceDrugs and adds no behavior of its own.
 */
internal suspend fun saveAdvanceDrugs(
    context: Context,
    myAdvanceDrug: SnapshotStateList<AdvanceDrug>
) {
    saveMyAdvanceDrugs(context, myAdvanceDrug)
}
