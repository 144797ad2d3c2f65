/*
 * Where Drop finds its server and which channel this build follows. DropManifest reads both from
 * the app's manifest meta-data, with an optional stamp that a CI run writes into the build.
 */
package com.r0adkll.drop

import android.content.Context
import android.content.pm.PackageManager

/**
 * @param serverUrl the Drop server.
 * @param channel the channel this build follows when it carries no [stamp].
 * @param stamp the channel and run id stamped into the build, if any.
 */
data class DropConfig(
    val serverUrl: String,
    val channel: String,
    val stamp: Stamp? = null,
) {
    data class Stamp(
        val channel: String,
        val runId: String?,
    )
}

/**
 * Reads [DropConfig] from `<meta-data>` in the app's manifest.
 */
object DropManifest {
    const val SERVER_URL = "com.r0adkll.drop.SERVER_URL"
    const val CHANNEL = "com.r0adkll.drop.CHANNEL"
    const val STAMP_CHANNEL = "com.r0adkll.drop.STAMP_CHANNEL"
    const val STAMP_RUN_ID = "com.r0adkll.drop.STAMP_RUN_ID"

    /** @throws IllegalStateException when the manifest declares no Drop settings. */
    fun read(context: Context): DropConfig {
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData
        val serverUrl = metaData?.getString(SERVER_URL)
            ?: throw IllegalStateException("The app's manifest has no $SERVER_URL meta-data.")
        val channel = metaData.getString(CHANNEL)
            ?: throw IllegalStateException("The app's manifest has no $CHANNEL meta-data.")
        return DropConfig(
            serverUrl = serverUrl,
            channel = channel,
            stamp = metaData.getString(STAMP_CHANNEL)?.let {
                DropConfig.Stamp(it, metaData.getString(STAMP_RUN_ID))
            },
        )
    }
}
