/*
 * Shows an "ml" unit label at 20 sp inside a Row. It takes the share of the available width given
 * by unitFraction.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AdvanceViewMlLabel() {
    Text("ml", modifier = Modifier.fillMaxWidth(unitFraction), fontSize = 20.sp)
}
