/*
 * Why an offered build can't install over the one on the device, and the mapping of the API's
 * Update into Drop's own.
 */
package com.r0adkll.drop

import com.r0adkll.drop.api.models.Update.RequiresReinstall

enum class ReinstallReason { VersionCode, Signer, Unknown }

internal fun com.r0adkll.drop.api.models.Update.toUpdate(): Update = Update(
    buildId = buildId,
    channel = channel,
    label = label,
    versionName = versionName,
    versionCode = versionCode.toLong(),
    uploadedAt = uploadedAt,
    headline = headline,
    commitSha = commitSha,
    pullRequest = pullRequest,
    buildUrl = buildUrl,
    fileSize = fileSize,
    fileSha256 = fileSha256,
    downloadUrl = downloadUrl,
    downloadUrlExpiresAt = downloadUrlExpiresAt,
    requiresReinstall = when (requiresReinstall) {
        RequiresReinstall.version_code -> ReinstallReason.VersionCode
        RequiresReinstall.signer -> ReinstallReason.Signer
        RequiresReinstall.unknown_default_open_api -> ReinstallReason.Unknown
        null -> null
    },
    whatsNew = whatsNew,
)
