/*
 * Asks how a started sign-in stands.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
public data class SignInPoll(
  val signInId: String,
)
