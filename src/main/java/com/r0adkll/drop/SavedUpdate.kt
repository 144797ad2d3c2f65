/*
 * The records that DropStore keeps, and one poll of DownloadManager.
 */
package com.r0adkll.drop

import kotlinx.serialization.Serializable

/**
 * The download in flight: its [update], DownloadManager id and file [path]. [verifiedAt] is set
 * once the file's SHA-256 matched [Update.fileSha256].
 */
@Serializable
internal data class SavedUpdate(
    val update: Update,
    val downloadId: Long,
    val path: String,
    val verifiedAt: Long? = null,
)

internal data class SavedSession(
    val token: String,
    val login: String,
)

internal sealed interface DownloadProgress {
    data class Running(val downloaded: Long, val total: Long?) : DownloadProgress

    data object Done : DownloadProgress

    data class Failed(val reason: Int) : DownloadProgress
}
