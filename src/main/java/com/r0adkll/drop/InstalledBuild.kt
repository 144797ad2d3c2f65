/*
 * The installed build as a check reports it to the server.
 */
package com.r0adkll.drop

data class InstalledBuild(
    val applicationId: String,
    val channel: String,
    val runId: String?,
    val signerSha256: String,
    val versionCode: Long,
    val formFactor: FormFactor,
)

enum class FormFactor { Mobile, Wear }
