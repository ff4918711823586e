/*
 * Provides reusable button content as a RowScope lambda that renders the localized discard-changes
 * string as one Text.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelvonor.ivdrugs.R

val DiscardChangesButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.discard_changes)) }
