/*
 * Shared typography values: a font family loaded from the rubik font resource and a 20 sp
 * medium-weight style for labels.
 */
package com.pelvonor.ivdrugs

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Rubik = FontFamily(Font(R.font.rubik))

val labelTextStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium)
