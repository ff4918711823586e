/*
 * Shared helpers for the Robolectric tests: the application context, the stored premium flag, and
 * starting MainActivity.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** The app context of the test. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Sets the saved subscription state, as a test's own call; billing itself always answers unpaid here. */
fun setPremium(premium: Boolean) {
    // commit = true writes synchronously rather than in the background as apply does.
    appContext.getSharedPreferences(Data.PREFER_SETTING, Context.MODE_PRIVATE).edit(commit = true) {
        putBoolean(Data.SUBSCRIPTION_ITEM, premium)
    }
}

/** Starts MainActivity the way the launcher does, or through a share link when uri is given. */
fun launchMain(uri: String? = null): ActivityScenario<MainActivity> {
    val intent = Intent(appContext, MainActivity::class.java)
    // Without a uri, the intent names only the activity and carries no action or data.
    if (uri != null) {
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(uri)
    }
    return ActivityScenario.launch(intent)
}
