/*
 * Stand-in for com.google.firebase.FirebaseException (firebase-common), the error the phone sign-in
 * stand-in hands to onVerificationFailed.
 */
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
