/*
 * The answer to a check of one build id, with its update or its expired details.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
public data class BuildCheck(
  val status: Status = Status.unknown_default_open_api,
  val update: Update? = null,
  val expired: ExpiredBuild? = null,
) {
  @Serializable
  public enum class Status(public val value: String) {
    installed("installed"),
    expired("expired"),
    reinstall_required("reinstall_required"),
    update("update"),
    install("install"),
    unknown_default_open_api("unknown_default_open_api");

    override fun toString(): String = value
  }
}
