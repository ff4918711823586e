/*
 * Builds composable content that draws a star icon styled by the drug's favorite flag. Favorites
 * get a filled star tinted darkYellow, and other drugs get an outlined star in the theme's
 * onSurfaceVariant color.
 */
package com.pelvonor.ivdrugs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelvonor.ivdrugs.ui.theme.darkYellow

internal fun favoriteIcon(
    drug: AdvanceDrug
): @Composable () -> Unit = {
    val imageVector = if (drug.favorite) {
        Icons.Filled.Star
    } else {
        Icons.Outlined.Star
    }

    val contentDescription = stringResource(R.string.favorite)

    val tintColor = if (drug.favorite) {
        darkYellow
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        tint = tintColor
    )
}
