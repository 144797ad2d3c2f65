package com.r0adkll.drop

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.r0adkll.drop.godot.DropGodotPlugin
import dropserver.DropServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.godotengine.godot.Godot
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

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
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.android.packageinstaller")
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
        shadowOf(it).setSignatures(arrayOf(Signature(signer.toByteArray())))
    }
    info.applicationInfo!!.metaData.apply {
        remove(DropManifest.SERVER_URL)
        if (server != null) {
            putString(DropManifest.SERVER_URL, server.url)
            putString(DropManifest.CHANNEL, channel)
        }
    }
}

/** Does the engine's part: constructs the plugin that the app's manifest registers as DropAndroid, with the game's [activity]. */
internal fun loadGodotPlugin(activity: Activity): DropGodotPlugin {
    val metaData = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
    return Class.forName(metaData.getString("org.godotengine.plugin.v2.DropAndroid")!!)
        .getConstructor(Godot::class.java).newInstance(Godot(activity)) as DropGodotPlugin
}

/** Runs the app's main thread until [done] holds. */
internal fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** Does DownloadManager's part: writes [bytes], by default those at the requested URL, into the requested file. */
internal fun finishDownload(bytes: ByteArray? = null) {
    val app = RuntimeEnvironment.getApplication()
    val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
    val request = shadowOf(downloads.getRequest(DropStore(app).load()!!.downloadId))
    File(request.destination.path!!).apply { parentFile!!.mkdirs() }
        .writeBytes(bytes ?: URL(request.uri.toString()).readBytes())
    request.status = DownloadManager.STATUS_SUCCESSFUL
}

/** Does the installer's part: once the session's status broadcast has gone to InstallResults, answers it with [status]. */
internal fun answerInstall(status: Int, extras: Intent = Intent()) {
    val app = RuntimeEnvironment.getApplication()
    idleUntil { shadowOf(app).broadcastIntents.any { it.component?.className == InstallResults::class.java.name } }
    app.sendBroadcast(extras.setClass(app, InstallResults::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status))
}

/** Signs [drop] in, doing at the verification address what the person would: [action] is approve or deny. */
internal fun signIn(drop: Drop, server: DropServer, login: String = "alice", action: String = "approve") =
    runBlocking {
        drop.signIn().onEach {
            if (it is SignInState.EnterCode) post("${server.url}/device?userCode=${it.userCode}&action=$action&login=$login")
        }.last()
    }

internal fun post(url: String): Int =
    (URL(url).openConnection() as HttpURLConnection).run { requestMethod = "POST"; responseCode }

private fun nodes(view: View?): List<SemanticsNode> = when (view) {
    is ViewRootForTest -> generateSequence(listOf(view.semanticsOwner.unmergedRootSemanticsNode)) { level ->
        level.flatMap { it.children }.ifEmpty { null }
    }.flatten().toList()
    is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
    else -> emptyList()
}

/** What the update sheet's window shows, as the screen's reader would find it. */
internal fun sheetNodes() = nodes(ShadowDialog.getLatestDialog()?.window?.decorView)

internal fun sheetTexts() = sheetNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
