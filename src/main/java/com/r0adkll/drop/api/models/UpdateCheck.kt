/*
 * The answer to an update check, with the build to move to when there is one.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
public data class UpdateCheck(
  val status: Status = Status.unknown_default_open_api,
  val update: Update? = null,
) {
  @Serializable
  public enum class Status(public val value: String) {
    up_to_date("up_to_date"),
    update("update"),
    reinstall_required("reinstall_required"),
    channel_ended("channel_ended"),
    unknown_default_open_api("unknown_default_open_api");

    override fun toString(): String = value
  }
}
