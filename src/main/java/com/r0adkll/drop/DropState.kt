/*
 * The states Drop publishes, from an offered update through download and install.
 */
package com.r0adkll.drop

sealed interface DropState {
    data object Idle : DropState

    data class UpdateAvailable(val update: Update, val result: UpdateCheckResult) : DropState

    data class NotInstallable(val result: UpdateCheckResult) : DropState

    data class Downloading(
        val update: Update,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : DropState {
        /** From 0 to 1, or null while the total is unknown. */
        val progress: Double?
            get() = if (totalBytes > 0) downloadedBytes.toDouble() / totalBytes else null
    }

    data class ReadyToInstall(val update: Update) : DropState

    data class Installing(val update: Update) : DropState

    data class Installed(val message: String?) : DropState

    data class Failed(val message: String, val update: Update? = null) : DropState
}
