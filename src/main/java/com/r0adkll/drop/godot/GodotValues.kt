/*
 * Converts Drop update state, update-check results, updates and expired builds into Godot
 * Dictionary values with snake_case keys and lowercase status strings. DropState.toGodot picks a
 * status string, nests the update found by getUpdate through Update.toGodot, nests the check
 * result for the two states that carry one, and adds download or failure fields only for the
 * matching subclasses. Every builder goes through the private dictionary helper, which drops null
 * values, so a Godot consumer finds a key only when it applies to that state.
 */
package com.r0adkll.drop.godot

import com.r0adkll.drop.DropState
import com.r0adkll.drop.ExpiredBuild
import com.r0adkll.drop.ReinstallReason
import com.r0adkll.drop.Update
import com.r0adkll.drop.UpdateCheckResult
import org.godotengine.godot.Dictionary

/*
 * Projections of the Drop types into Godot [Dictionary]s. Leaf values are primitives
 * (`String`/`Long`/`Double`) rather than `DateTime`s, nested types become nested dictionaries,
 * and null values are left out of the dictionary entirely.
 */

internal fun DropState.toGodot(): Dictionary = dictionary(
    "status" to when (this) {
        // This when has no else branch and is used as a value, so it must cover every DropState
        // case to compile; a new state needs its own status string here.
        DropState.Idle -> "idle"
        is DropState.UpdateAvailable -> "update_available"
        is DropState.NotInstallable -> "not_installable"
        is DropState.Downloading -> "downloading"
        is DropState.ReadyToInstall -> "ready_to_install"
        is DropState.Installing -> "installing"
        is DropState.Installed -> "installed"
        is DropState.Failed -> "failed"
    },
    "update" to getUpdate()?.toGodot(),
    // Only meaningful for the two update-check-result states; null otherwise.
    "result" to when (this) {
        is DropState.UpdateAvailable -> result.toGodot()
        is DropState.NotInstallable -> result.toGodot()
        else -> null
    },
    "downloaded_bytes" to (this as? DropState.Downloading)?.downloadedBytes,
    "total_bytes" to (this as? DropState.Downloading)?.totalBytes,
    "progress" to (this as? DropState.Downloading)?.progress,
    "message" to (this as? DropState.Failed)?.message,
)

/**
 * Five of the seven states carry an update; for Idle and NotInstallable this returns null, so
 * their dictionaries have no "update" key at all.
 */
internal fun DropState.getUpdate(): Update? = when (this) {
    is DropState.UpdateAvailable -> update
    is DropState.Downloading -> update
    is DropState.ReadyToInstall -> update
    is DropState.Installing -> update
    is DropState.Failed -> update
    DropState.Idle, is DropState.NotInstallable, is DropState.Installed -> null
}

/**
 * Each optional field is filled for one subtype only: "build" for BuildExpired and "message" for
 * Failed. UpToDate, for example, becomes a dictionary holding just status "up_to_date".
 */
internal fun UpdateCheckResult.toGodot(): Dictionary = dictionary(
    "status" to when (this) {
        UpdateCheckResult.UpToDate -> "up_to_date"
        is UpdateCheckResult.Available -> "available"
        is UpdateCheckResult.OpenedInApp -> "opened_in_app"
        UpdateCheckResult.AlreadyInstalled -> "already_installed"
        is UpdateCheckResult.BuildExpired -> "build_expired"
        is UpdateCheckResult.ChannelEnded -> "channel_ended"
        is UpdateCheckResult.ReinstallRequired -> "reinstall_required"
        UpdateCheckResult.SignInRequired -> "sign_in_required"
        UpdateCheckResult.NoAccess -> "no_access"
        UpdateCheckResult.UnknownProduct -> "unknown_product"
        is UpdateCheckResult.Failed -> "failed"
    },
    "update" to getUpdate()?.toGodot(),
    "build" to (this as? UpdateCheckResult.BuildExpired)?.build?.toGodot(),
    "message" to (this as? UpdateCheckResult.Failed)?.message,
)

/**
 * The [Update] embedded in results that actually found one (`Available`, `OpenedInApp`,
 * `ChannelEnded`, `ReinstallRequired`). Null for the terminal verdicts that carry none.
 */
internal fun UpdateCheckResult.getUpdate(): Update? = when (this) {
    is UpdateCheckResult.Available -> update
    is UpdateCheckResult.OpenedInApp -> update
    is UpdateCheckResult.ChannelEnded -> update
    is UpdateCheckResult.ReinstallRequired -> update
    else -> null
}

/**
 * uploadedAt is passed as its toString() text and pullRequest is widened with toLong(), which
 * keeps these leaves as String and Long. A null commitSha, pullRequest or requiresReinstall leaves
 * that key out.
 */
internal fun Update.toGodot(): Dictionary = dictionary(
    "build_id" to buildId,
    "channel" to channel,
    "label" to label,
    "version_name" to versionName,
    "version_code" to versionCode,
    "uploaded_at" to uploadedAt.toString(),
    "headline" to headline,
    "whats_new" to whatsNew,
    "commit_sha" to commitSha,
    "pull_request" to pullRequest?.toLong(),
    "build_url" to buildUrl,
    "file_size" to fileSize,
    "requires_reinstall" to when (requiresReinstall) {
        ReinstallReason.VersionCode -> "version_code"
        ReinstallReason.Signer -> "signer"
        ReinstallReason.Unknown -> "unknown"
        null -> null
    },
)

/**
 * Uses the same key names as Update.toGodot for the fields the two share, with deletedAt turned
 * into text like uploadedAt.
 */
internal fun ExpiredBuild.toGodot(): Dictionary = dictionary(
    "build_id" to buildId,
    "channel" to channel,
    "label" to label,
    "version_name" to versionName,
    "version_code" to versionCode,
    "deleted_at" to deletedAt.toString(),
    "build_url" to buildUrl,
)

/**
 * Builds a new Dictionary on each call and puts the pairs in argument order. A pair whose value is
 * null is skipped rather than stored, so a missing key stands for null.
 */
private fun dictionary(vararg entries: Pair<String, Any?>) =
    Dictionary().apply { entries.forEach { (key, value) -> if (value != null) put(key, value) } }
