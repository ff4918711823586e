// Stand-in for Firebase App Check (firebase-appcheck), which no registry here serves. It keeps the
// installed provider factory; no attestation service is contacted.
package com.google.firebase.appcheck

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    var providerFactory: AppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        providerFactory = factory
    }

    companion object {
        private val instance = FirebaseAppCheck()

        /**
         * No initialized FirebaseApp is needed here, whereas the library throws without one.
         */
        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}
