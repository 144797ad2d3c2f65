/*
 * The example: it plays the app that uses Drop (a Robolectric app whose manifest points Drop at the
 * server replacement it starts on 127.0.0.1) and then the Godot game that loads DropGodotPlugin,
 * doing the system's part only, and prints what each step returned.
 *
 * Run: mvn -B test -Dtest=DropExample
 */
package com.r0adkll.drop

import android.content.pm.PackageInstaller
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.r0adkll.drop.ui.showDropUpdateSheet
import dropserver.DropServer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the Application, the shadowed PackageManager and the activity that the
 * steps below use, all on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class DropExample {
    @Test
    fun run() = runBlocking {
        val server = DropServer().start()
        val app = RuntimeEnvironment.getApplication()
        installApp(server)
        println("Drop server replacement on ${server.url}")

        val drop = Drop(app)
        val offered = drop.check()
        println("check() -> $offered")
        println("check(\"PullRq07\") -> ${drop.check("PullRq07")}")
        println("check(\"Stable-1\") -> ${drop.check("Stable-1")}")
        // The cast throws if the first check returned anything but Available, and the run stops
        // there.
        val update = (offered as UpdateCheckResult.Available).update

        drop.download(update)
        println("download() -> ${drop.state.value}")
        finishDownload()
        // download() only starts the work, and the state stays Downloading until finishDownload
        // has run, so the run waits for the state to leave Downloading before it prints.
        idleUntil { drop.state.value !is DropState.Downloading }
        println("verified -> ${drop.state.value}")

        println("install() before the permission -> ${drop.install()}; asksToConfirmInstall() -> ${drop.asksToConfirmInstall()}")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        println("install() -> ${drop.install()}, ${drop.state.value}")
        // The success status is fed in here, and the run then waits for the state to reach
        // Installed.
        answerInstall(PackageInstaller.STATUS_SUCCESS)
        idleUntil { drop.state.value is DropState.Installed }
        println("installer answered -> ${drop.state.value}")

        drop.download(update)
        // Bytes that are not the build go through the same download path, so the printed state
        // shows what a failed verification leaves behind. reset() then clears it.
        finishDownload("bytes that aren't the build".toByteArray())
        idleUntil { drop.state.value !is DropState.Downloading }
        println("download() with wrong bytes -> ${drop.state.value}")
        drop.reset()
        println("reset() -> ${drop.state.value}")

        drop.download(update)
        // A second Drop is built while the first one's download is still pending, and the run
        // waits on this new instance, not the old one, to reach ReadyToInstall.
        val restored = Drop(app)
        println("new Drop(context) while a download is pending -> ${restored.state.value}")
        finishDownload()
        idleUntil { restored.state.value is DropState.ReadyToInstall }
        println("the restored Drop verified it -> ${restored.state.value}")

        println("signIn() -> ${signIn(drop, server)}; signedInAs -> ${drop.signedInAs.value}")
        println("check(\"Intern01\") signed in -> ${drop.check("Intern01")}")
        drop.signOut()
        println("signOut(); signedInAs -> ${drop.signedInAs.value}")
        drop.reset()

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity))
        activity.showDropUpdateSheet(drop)
        idleUntil { "Update available" in sheetTexts() }
        println("showDropUpdateSheet() shows -> ${sheetTexts()}")

        val plugin = loadGodotPlugin(activity)
        // The main-loop callback is called first, as the game would call it, before isReady and
        // the plugin's other calls.
        plugin.onGodotMainLoopStarted()
        println("isReady() -> ${plugin.isReady()}")
        plugin.check("first", "")
        // emitted holds name pairs, and the run waits until one of them is named check_finished.
        idleUntil { plugin.emitted.any { it.first == "check_finished" } }
        println("download(\"Stable02\") -> ${plugin.download("Stable02")}")
        finishDownload()
        idleUntil { plugin.getState()["status"] == "ready_to_install" }
        println("install() -> ${plugin.install()}")
        server.stop()
    }
}
