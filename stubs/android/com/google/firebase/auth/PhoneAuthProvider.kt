/*
 * Stand-in for Firebase Authentication's phone sign-in (com.google.firebase:firebase-auth): the SMS
 * would go out through Google's servers, which can't be reached here. verifyPhoneNumber "sends" a
 * random six-digit code: it is written to the log (tag FirebaseAuthStandIn) and kept in
 * PhoneAuthProvider.standInSentCodes under the number, where a tester reads it. Signing in with a
 * credential that carries that code gives the ID token "stub-idtoken:phone:<number>", which the
 * backend stand-in accepts in place of a signed Firebase token.
 */
package com.google.firebase.auth

import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(exception: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        private val E164 = Regex("^\\+[1-9][0-9]{7,14}$")
        private val random = SecureRandom()

        /** The last code "sent" to each number. */
        @JvmStatic
        val standInSentCodes: MutableMap<String, String> = ConcurrentHashMap()

        // verificationId -> (number, code)
        private val pending = ConcurrentHashMap<String, Pair<String, String>>()

        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val phone = options.phoneNumber
            if (!E164.matches(phone)) {
                options.callbacks.onVerificationFailed(FirebaseException("The format of the phone number provided is incorrect."))
                return
            }
            val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
            val verificationId = UUID.randomUUID().toString()
            pending[verificationId] = phone to code
            standInSentCodes[phone] = code
            Log.i("FirebaseAuthStandIn", "SMS to $phone: your verification code is $code")
            options.callbacks.onCodeSent(verificationId, ForceResendingToken())
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, smsCode)

        // The number whose code the credential carries, or null when it matches no code sent.
        internal fun verifiedNumber(credential: PhoneAuthCredential): String? =
            pending[credential.verificationId]?.takeIf { it.second == credential.smsCode }?.first
    }
}
