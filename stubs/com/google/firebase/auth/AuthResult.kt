// Stand-in for firebase-auth's AuthResult (no registry here serves the library): the user a
// sign-in produced.
package com.google.firebase.auth

class AuthResult(val user: FirebaseUser?)
