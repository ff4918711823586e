// Stand-in for firebase-auth's FirebaseUser (no registry here serves the library): the signed-in
// user's id and whether the sign-in was anonymous.
package com.google.firebase.auth

class FirebaseUser(val uid: String, val isAnonymous: Boolean)
