/*
 * A started sign-in: the code the person enters at the verification address before it expires,
 * and the poll interval in seconds.
 */
package com.r0adkll.drop.api.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
public data class SignIn(
  val signInId: String,
  val userCode: String,
  val verificationUri: String,
  val expiresAt: Instant,
  val interval: Int,
)
