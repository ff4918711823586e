/*
 * Shows the Android platform's localized OK string as text, for use in a Row such as a button's
 * content.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.AdvanceViewOkButtonText() {
    Text(stringResource(android.R.string.ok))
}
