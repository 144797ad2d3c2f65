/*
 * What a check against the Drop server found for the installed build.
 */
package com.r0adkll.drop

sealed interface UpdateCheckResult {
    data object UpToDate : UpdateCheckResult

    data class Available(val update: Update) : UpdateCheckResult

    /** The build a shared link opened, installable over this one. */
    data class OpenedInApp(val update: Update) : UpdateCheckResult

    data class ReinstallRequired(val update: Update) : UpdateCheckResult

    /** [channel] gets no more builds; [update] is the build to move to, if any. */
    data class ChannelEnded(val update: Update?, val channel: String) : UpdateCheckResult

    data object AlreadyInstalled : UpdateCheckResult

    data class BuildExpired(val build: ExpiredBuild) : UpdateCheckResult

    data object SignInRequired : UpdateCheckResult

    data object NoAccess : UpdateCheckResult

    data object UnknownProduct : UpdateCheckResult

    data class Failed(val message: String, val cause: Throwable? = null) : UpdateCheckResult
}
