/*
 * The machine-readable code of an error response.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
public enum class ErrorCode(public val value: String) {
  no_access("no_access"),
  sign_in_unavailable("sign_in_unavailable"),
  unknown_default_open_api("unknown_default_open_api");

  override fun toString(): String = value
}
