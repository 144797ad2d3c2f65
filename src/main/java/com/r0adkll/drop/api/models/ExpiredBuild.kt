/*
 * Serializable record of a deleted build, holding its channel, label, version details, deletion
 * time and URL.
 */
package com.r0adkll.drop.api.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only versionName may be null, and deletedAt is serialized as a kotlin.time Instant.
 */
@Serializable
data class ExpiredBuild(
    val buildId: String,
    val channel: String,
    val label: String,
    val versionName: String?,
    val versionCode: Int,
    val deletedAt: Instant,
    val buildUrl: String,
)
