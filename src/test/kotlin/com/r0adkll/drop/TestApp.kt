package com.r0adkll.drop

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import dropserver.DropServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** Does the system's part of installing the app under test: its manifest settings and package. */
internal fun installApp(
    server: DropServer?,
    channel: String = "stable",
    versionCode: Long = 1,
    signer: String = "drop-example-signer",
) {
    val app = RuntimeEnvironment.getApplication()
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    info.longVersionCode = versionCode
    info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
        shadowOf(it).setSignatures(arrayOf(Signature(signer.toByteArray())))
    }
    info.applicationInfo!!.metaData = server?.let {
        Bundle().apply {
            putString(DropManifest.SERVER_URL, it.url)
            putString(DropManifest.CHANNEL, channel)
        }
    }
}
