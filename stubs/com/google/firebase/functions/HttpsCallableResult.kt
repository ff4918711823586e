// Stand-in for firebase-functions' HttpsCallableResult (no registry here serves the library): the
// data a callable returned.
package com.google.firebase.functions

class HttpsCallableResult(val data: Any?)
