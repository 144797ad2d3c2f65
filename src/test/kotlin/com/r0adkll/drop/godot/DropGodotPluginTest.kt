/*
 * Tests DropGodotPlugin as the Godot engine would load it, first without Drop settings and then
 * with a server and a session already signed in. Through the plugin's methods it drives check,
 * download, install, reset, sign-out and the update sheet. It reads the signals the plugin records
 * in emitted and its getState dictionary, while the shared helpers do the system's part.
 */
package com.r0adkll.drop.godot

import android.content.pm.PackageInstaller
import android.provider.Settings
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.r0adkll.drop.Drop
import com.r0adkll.drop.answerInstall
import com.r0adkll.drop.finishDownload
import com.r0adkll.drop.idleUntil
import com.r0adkll.drop.installApp
import com.r0adkll.drop.loadGodotPlugin
import com.r0adkll.drop.signIn
import dropserver.DropServer
import org.godotengine.godot.Dictionary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DropGodotPluginTest {
    private val server = DropServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /** Does the engine's part: loads the plugin with the game's activity and starts its main loop. */
    private fun load(): DropGodotPlugin {
        // A real activity with an empty FrameLayout as its content view; the engine calls
        // onGodotMainLoopStarted after loading the plugin.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity))
        return loadGodotPlugin(activity).apply { onGodotMainLoopStarted() }
    }

    /**
     * The arguments of the latest emission of signal; throws NoSuchElementException if that signal
     * was never emitted.
     */
    private fun DropGodotPlugin.last(signal: String) = emitted.last { it.first == signal }.second

    @Test
    fun `the plugin answers not ready without settings, then drives Drop and signals its moves`() {
        installApp(null)
        val notReady = load()
        assertFalse(notReady.isReady())
        // With no settings, the check must answer at once with exactly one check_finished signal
        // whose status is failed; the list is read with no idling.
        notReady.check("first", "")
        assertEquals(listOf("check_finished"), notReady.emitted.map { it.first })
        assertEquals("failed", (notReady.last("check_finished")[1] as Dictionary)["status"])
        assertFalse(notReady.download("Stable02"))

        installApp(server)
        // Signs in through a separate Drop; the plugin's own Drop must see the stored session, as
        // signedInAs shows.
        signIn(Drop(app), server)
        val plugin = load()
        assertTrue(plugin.isReady())
        assertEquals("alice", plugin.signedInAs())
        plugin.check("first", "")
        idleUntil { plugin.emitted.any { it.first == "check_finished" } }
        // The first argument echoes the tag passed to check.
        assertEquals(listOf("first", "available"), plugin.last("check_finished").let { listOf(it[0], (it[1] as Dictionary)["status"]) })
        assertEquals("update_available", (plugin.last("state_changed")[0] as Dictionary)["status"])

        assertTrue(plugin.download("Stable02"))
        finishDownload()
        idleUntil { plugin.getState()["status"] == "ready_to_install" }
        // Installs are still not allowed, and the installer of record is the package installer set
        // by installApp, so the plugin expects a confirmation.
        assertFalse(plugin.canInstall())
        assertTrue(plugin.asksToConfirmInstall())
        plugin.openInstallPermission()
        // The settings screen is started from the game's activity.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(plugin.activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(plugin.install())
        answerInstall(PackageInstaller.STATUS_SUCCESS)
        idleUntil { (plugin.last("state_changed")[0] as Dictionary)["status"] == "installed" }
        plugin.reset()
        idleUntil { (plugin.last("state_changed")[0] as Dictionary)["status"] == "idle" }

        plugin.signOut()
        // After sign-out, sign_in_changed carries an empty login.
        idleUntil { plugin.last("sign_in_changed") == listOf("") }
        // The sheet opens as a dialog, and ShadowDialog records it.
        assertTrue(plugin.showUpdateSheet())
        assertNotNull(ShadowDialog.getLatestDialog())
    }
}
