/*
 * Opens this app's store listing so the user can rate it.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.content.Intent
import android.net.Uri

class OpenRatingPageAction(
    private val context: Context
) : () -> Unit {
    override operator fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data =
                Uri.parse("https://play.google.com/store/apps/details?id=com.pelvonor.ivdrugs")
            // Pinning the package limits the intent to the Play Store app, so startActivity throws
            // ActivityNotFoundException when that app is absent.
            `package` = "com.android.vending"
        }
        context.startActivity(intent)
    }
}
