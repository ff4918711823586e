/*
 * Gives Firebase App Check the Play Integrity provider factory, so attestation tokens come from
 * Play Integrity.
 */
package com.pelvonor.ivdrugs

import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

fun appCheckProviderFactory(): AppCheckProviderFactory =
    PlayIntegrityAppCheckProviderFactory.getInstance()
