/*
 * A build that was deleted from the server, as a check by its id reports it.
 */
package com.r0adkll.drop

import kotlin.time.Instant

data class ExpiredBuild(
    val buildId: String,
    val channel: String,
    val label: String,
    val versionName: String?,
    val versionCode: Long,
    val deletedAt: Instant,
    val buildUrl: String,
)

internal fun com.r0adkll.drop.api.models.ExpiredBuild.toExpiredBuild(): ExpiredBuild = ExpiredBuild(
    buildId = buildId,
    channel = channel,
    label = label,
    versionName = versionName,
    versionCode = versionCode.toLong(),
    deletedAt = deletedAt,
    buildUrl = buildUrl,
)
