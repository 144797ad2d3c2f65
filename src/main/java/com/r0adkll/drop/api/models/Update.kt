/*
 * Serializable model of one uploaded build offered for download, holding its version, commit, file
 * size, SHA-256 checksum and a download URL that carries its own expiry instant.
 */
package com.r0adkll.drop.api.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
public data class Update(
  val buildId: String,
  val channel: String,
  val label: String,
  val versionName: String?,
  val versionCode: Int,
  val uploadedAt: Instant,
  val headline: String,
  val commitSha: String,
  val pullRequest: Int?,
  val buildUrl: String,
  val fileSize: Long,
  val fileSha256: String,
  val downloadUrl: String,
  val downloadUrlExpiresAt: Instant,
  val whatsNew: String? = null,
  val requiresReinstall: RequiresReinstall? = null,
) {
  /**
   * Each constant's name is identical to its value, so toString prints the same text as the name.
   */
  @Serializable
  public enum class RequiresReinstall(public val value: String) {
    version_code("version_code"),
    signer("signer"),
    unknown_default_open_api("unknown_default_open_api");

    override fun toString(): String = value
  }
}
