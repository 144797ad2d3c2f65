/*
 * The steps of a device-code sign-in.
 */
package com.r0adkll.drop

import kotlin.time.Instant

sealed interface SignInState {
    data object Starting : SignInState

    /** The person enters [userCode] at [verificationUri] before [expiresAt]. */
    data class EnterCode(
        val userCode: String,
        val verificationUri: String,
        val expiresAt: Instant,
    ) : SignInState

    data class SignedIn(val login: String) : SignInState

    data object Denied : SignInState

    data object Expired : SignInState

    data object Unavailable : SignInState

    data class Failed(val message: String, val cause: Throwable? = null) : SignInState
}
