/*
 * Holds one build release as a serializable record: its identity, version, source commit, file
 * size and checksum, a download link with its expiry, and optional release notes.
 */
package com.r0adkll.drop

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only whatsNew has a default, so input that omits it decodes to null; the other fields have no
 * defaults.
 */
@Serializable
data class Update(
    val buildId: String,
    val channel: String,
    val label: String,
    val versionName: String?,
    val versionCode: Long,
    val uploadedAt: Instant,
    val headline: String,
    val commitSha: String,
    val pullRequest: Int?,
    val buildUrl: String,
    val fileSize: Long,
    val fileSha256: String,
    val downloadUrl: String,
    val downloadUrlExpiresAt: Instant,
    val requiresReinstall: ReinstallReason?,
    val whatsNew: String? = null,
)
