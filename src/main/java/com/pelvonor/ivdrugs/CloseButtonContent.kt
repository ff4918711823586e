/*
 * Provides reusable button content as a RowScope lambda that shows the localized close label as
 * text.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelvonor.ivdrugs.R

val CloseButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }
