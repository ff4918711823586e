/*
 * Lays out an ask-AI button's content as an icon, a gap and a label. As a RowScope extension it
 * can only be called inside a Row, such as a Button's content slot.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvonor.ivdrugs.R

@Composable
internal fun RowScope.AdvanceViewAskAiButtonContent() {
    Icon(
        imageVector = Icons.Filled.AutoAwesome,
        contentDescription = stringResource(R.string.ask_ai_premium),
        modifier = Modifier.size(18.dp),
    )
    // An 8 dp gap separates the 18 dp icon from its label.
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.ask_ai_premium))
}
