/*
 * The hand-off to the system installer: startInstall writes the APK into a PackageInstaller
 * session whose status comes back as a broadcast to InstallResults, which passes it on to Drop.
 * ConfirmingActivity opens the system's confirmation when the installer asks for the user.
 */
package com.r0adkll.drop

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow

internal sealed interface InstallResult {
    /** The system wants the user to confirm; [intent] is the status broadcast. */
    data class PendingUserAction(val sessionId: Int, val intent: Intent) : InstallResult

    data class Installed(val message: String?) : InstallResult

    data class Failed(val message: String?) : InstallResult
}

/**
 * Receives the install session's status, declared in the library's manifest.
 */
class InstallResults : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status is no result.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        results.tryEmit(
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> InstallResult.PendingUserAction(
                    intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, PackageInstaller.SessionInfo.INVALID_ID),
                    intent,
                )
                PackageInstaller.STATUS_SUCCESS -> InstallResult.Installed(message)
                else -> InstallResult.Failed(message)
            },
        )
    }

    internal companion object {
        val results = MutableSharedFlow<InstallResult>(extraBufferCapacity = 8)
    }
}

/**
 * Writes [file] into a new install session and commits it; the status reaches [InstallResults].
 */
internal fun startInstall(context: Context, file: File) {
    val installer = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }
    val sessionId = installer.createSession(params)
    installer.openSession(sessionId).use { session ->
        session.openWrite("base.apk", 0, file.length()).use { output ->
            file.inputStream().use { it.copyTo(output) }
            session.fsync(output)
        }
        val status = PendingIntent.getBroadcast(
            context,
            sessionId,
            Intent(context, InstallResults::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        session.commit(status.intentSender)
    }
}

/**
 * Whether the installer updates this app without asking: from Android 12, when this app itself
 * installed the one on the device.
 */
internal fun installsWithoutConfirmation(context: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        context.packageManager.getInstallSourceInfo(context.packageName)
            .installingPackageName == context.packageName

/**
 * Starts the system's install confirmation from an activity, and ends.
 */
class ConfirmingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.extras?.getOptionalParcelable<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
        finish()
    }

    internal companion object {
        fun confirm(context: Context, sessionId: Int, intent: Intent) {
            context.startActivity(
                Intent(context, ConfirmingActivity::class.java)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                    .putExtra(Intent.EXTRA_INTENT, intent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

internal inline fun <reified T : Parcelable> Bundle.getOptionalParcelable(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelable(key)
    }
