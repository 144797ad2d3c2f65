/*
 * Describes the running install for Drop's check request. installedBuild reads one PackageInfo
 * that carries signer data and combines it with the DropConfig. The channel and run id come from
 * the build stamp when one is present. signerSha256 reduces the signer certificate to a hex
 * SHA-256 through sha256Hex.
 */
package com.r0adkll.drop

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * Build the `installed` body Drop sends when checking.
 *
 * Derived from the app itself: the package name, the running build stamp,
 * and the signer's SHA-256.
 */
internal fun installedBuild(
    context: Context,
    config: DropConfig,
): InstalledBuild {
    val packageInfo = packageInfo(context)
    return InstalledBuild(
        applicationId = context.packageName,
        channel = config.stamp?.channel ?: config.channel,
        runId = config.stamp?.runId,
        signerSha256 = signerSha256(packageInfo),
        versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode includes the versionCodeMajor high bits, while older releases expose
            // only the int versionCode, which is widened to Long.
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        },
        formFactor = if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)) {
            // Any device that declares the watch feature reports Wear, and every other device,
            // including tablets, reports Mobile.
            FormFactor.Wear
        } else {
            FormFactor.Mobile
        },
    )
}

/** Epoch millis Android last wrote this app to the device ([PackageInfo.lastUpdateTime]). */
internal fun lastUpdateTime(context: Context): Long =
    context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime

private fun packageInfo(context: Context): PackageInfo {
    // Signer data is only filled in when requested, and each flag fills a different field, which
    // the matching branch of signerSha256 reads.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
    }
    return context.packageManager.getPackageInfo(context.packageName, flags)
}

/**
 * SHA-256 hex of the app's one signer certificate.
 *
 * Drop assumes a single signing certificate (one Build = one key): if the package has
 * more than one signer it throws rather than silently picking one.
 */
internal fun signerSha256(packageInfo: PackageInfo): String {
    val signature: Signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val signingInfo = packageInfo.signingInfo
            ?: error("Android reported no signing information.")
        if (signingInfo.hasMultipleSigners()) {
            error("The app has more than one signer; Drop supports one signing certificate per Build.")
        }
        // The history runs from the original key to the current one, so after key rotation the
        // last entry is the current key.
        signingInfo.signingCertificateHistory.lastOrNull()
    } else {
        // Before API 28, more than one signature makes singleOrNull return null, which leads to
        // the same no-certificate error.
        @Suppress("DEPRECATION")
        packageInfo.signatures?.singleOrNull()
    } ?: error("Android reported no signing certificate.")

    return sha256Hex(signature.toByteArray())
}

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
