/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): Google and Apple sign-in
 * run through Google's servers, which can't be reached here. Only the members the app calls are
 * kept. A provider sign-in "picks" the account set in FirebaseAuth.standInAccount (null: the user
 * backs out) and hands out the ID token "stub-idtoken:<providerId>:<email>", which the backend
 * stand-in accepts in place of a signed Firebase token. Firebase keeps its own passwords, which the
 * stand-in doesn't have: an e-mail sign-in takes any non-blank password. The phone sign-in is in
 * PhoneAuthProvider.kt.
 */
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> {
        val email = standInAccount
            ?: return Tasks.forException(FirebaseAuthException("ERROR_WEB_CONTEXT_CANCELED", "The sign-in was cancelled."))
        val signedIn = FirebaseUser(email, "stub-idtoken:${provider.providerId}:$email")
        currentUser = signedIn
        return Tasks.forResult(AuthResult(signedIn))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (password.isBlank()) return Tasks.forException(FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid."))
        return signedIn(FirebaseUser(email, "stub-idtoken:password:$email"))
    }

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val phone = PhoneAuthProvider.verifiedNumber(credential)
            ?: return Tasks.forException(FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "The SMS verification code is invalid."))
        return signedIn(FirebaseUser(null, "stub-idtoken:phone:$phone"))
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        /** The account the next provider sign-in picks; tests set it, null means the user backs out. */
        @JvmStatic
        @Volatile
        var standInAccount: String? = null

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult(val user: FirebaseUser?)

class FirebaseUser(val email: String?, private val idToken: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}

class GetTokenResult(val token: String?)

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class OAuthProvider private constructor(val providerId: String) {
    class Builder(private val providerId: String) {
        fun setScopes(scopes: List<String>): Builder = this
        fun build(): OAuthProvider = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String): Builder = Builder(providerId)
    }
}

// Credential of an SMS code (PhoneVerificationFlow keeps the one Firebase verifies on its own).
class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String?)
