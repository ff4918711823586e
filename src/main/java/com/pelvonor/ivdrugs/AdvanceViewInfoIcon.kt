/*
 * Draws a filled info icon in the theme's primary color. The information string labels it for
 * screen readers.
 */
package com.pelvonor.ivdrugs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelvonor.ivdrugs.R

@Composable
internal fun AdvanceViewInfoIcon() {
    Icon(
        imageVector = Icons.Filled.Info,
        contentDescription = stringResource(R.string.information),
        tint = MaterialTheme.colorScheme.primary,
    )
}
