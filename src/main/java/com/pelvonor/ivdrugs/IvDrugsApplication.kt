/*
 * Initializes Firebase as the process starts, then installs an App Check provider factory, which
 * needs the default Firebase app to exist first.
 */
package com.pelvonor.ivdrugs

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck

class IvDrugsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(appCheckProviderFactory())
    }
}
