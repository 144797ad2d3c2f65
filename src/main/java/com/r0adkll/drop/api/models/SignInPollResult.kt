/*
 * How a sign-in stands; a signed-in result carries the session token and login.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
public data class SignInPollResult(
  val status: Status = Status.unknown_default_open_api,
  val interval: Int? = null,
  val token: String? = null,
  val login: String? = null,
) {
  @Serializable
  public enum class Status(public val value: String) {
    pending("pending"),
    signed_in("signed_in"),
    denied("denied"),
    expired("expired"),
    unknown_default_open_api("unknown_default_open_api");

    override fun toString(): String = value
  }
}
