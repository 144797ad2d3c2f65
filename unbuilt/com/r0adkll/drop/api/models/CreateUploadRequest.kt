/*
 * Models the payload for creating an upload: seven required fields, then optional nullable ones
 * that default to null and can be left out.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

/**
 * With default Json settings, null-valued defaults are not encoded, and absent optional keys
 * decode back to null.
 */
@Serializable
public data class CreateUploadRequest(
    val applicationId: String,
    val versionCode: Int,
    val signerSha256: String,
    val apk: FileDescriptor,
    val channel: String,
    val defaultBranch: Boolean,
    val commit: CommitInfo,
    val versionName: String? = null,
    val label: String? = null,
    val formFactor: FormFactor? = null,
    val icon: IconDescriptor? = null,
    val pullRequestTitle: String? = null,
    val releaseNotes: String? = null,
    val openInApp: String? = null,
)
