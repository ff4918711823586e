/*
 * Draws a filled plus icon, described for accessibility by the add_custom_drug string. Its tint is
 * the theme's onPrimaryContainer color, so it reads on a primary-container surface.
 */
package com.pelvonor.ivdrugs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelvonor.ivdrugs.R

@Composable
internal fun AdvanceViewAddIcon() {
    Icon(
        imageVector = Icons.Filled.Add,
        contentDescription = stringResource(R.string.add_custom_drug),
        tint = MaterialTheme.colorScheme.onPrimaryContainer,
    )
}
