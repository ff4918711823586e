/*
 * Lays out a share button's content inside the caller's Row: an 18 dp filled share icon, an 8 dp
 * spacer and the share_data label.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvonor.ivdrugs.R

@Composable
internal fun RowScope.AdvanceViewShareButtonContent() {
    Icon(
        imageVector = Icons.Filled.Share,
        contentDescription = stringResource(R.string.share_data),
        modifier = Modifier.size(18.dp),
    )
    // The spacer keeps the icon and label apart, and the icon reuses the label's string as its
    // accessibility description.
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.share_data))
}
