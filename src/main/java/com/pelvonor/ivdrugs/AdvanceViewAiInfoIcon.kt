/*
 * Draws an outlined info icon in the theme's primary color, with the ai_info_title string as its
 * accessibility description.
 */
package com.pelvonor.ivdrugs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelvonor.ivdrugs.R

@Composable
internal fun AdvanceViewAiInfoIcon() {
    // The outlined style tells it apart from the filled info icon in AdvanceViewInfoIcon.
    Icon(
        imageVector = Icons.Outlined.Info,
        contentDescription = stringResource(R.string.ai_info_title),
        tint = MaterialTheme.colorScheme.primary,
    )
}
