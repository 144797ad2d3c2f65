/*
 * Tests the Compose update sheet opened by showDropUpdateSheet. It reads the sheet's texts from
 * the semantics tree, as a screen reader would, and taps buttons by calling their click actions.
 * Each test runs against a local DropServer, and shared helpers do the download, the install and
 * the person approving sign-in. The screens covered are a check, a download and an install;
 * sign-in; and the failures that lead on.
 */
package com.r0adkll.drop.ui

import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.r0adkll.drop.Drop
import com.r0adkll.drop.DropConfig
import com.r0adkll.drop.answerInstall
import com.r0adkll.drop.finishDownload
import com.r0adkll.drop.idleUntil
import com.r0adkll.drop.installApp
import com.r0adkll.drop.post
import com.r0adkll.drop.sheetNodes
import com.r0adkll.drop.sheetTexts
import dropserver.DropServer
import java.net.ServerSocket
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DropUpdateSheetTest {
    private val server = DropServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * A new activity for every call; config, when given, points Drop at another server URL.
     */
    private fun showSheet(channel: String, config: DropConfig? = null) {
        installApp(server, channel)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity))
        activity.showDropUpdateSheet(config?.let { Drop(activity, it) } ?: Drop(activity))
    }

    /** Approves the sheet's sign-in code as [login]. */
    private fun approve(login: String) {
        // Waits for the Copy code button so that the code is on screen.
        see("Copy code")
        // The server builds the code from the first eight characters of a UUID, uppercased, so the
        // first eight-character uppercase text is taken as the code.
        val code = sheetTexts().first { it.length == 8 && it.uppercase() == it }
        post("${server.url}/device?userCode=$code&action=approve&login=$login")
    }

    /** Waits until the sheet shows [text], and taps it when it is a button's. */
    private fun see(text: String, tap: Boolean = false) {
        idleUntil { text in sheetTexts() }
        if (!tap) return
        // The node holding the text may not be clickable itself, so the loop climbs to the nearest
        // parent that has OnClick; it throws if there is none.
        var node: SemanticsNode? = sheetNodes()
            .first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
        while (node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun `the sheet walks through a check, a download and an install`() {
        showSheet("stable")
        see("Update available")
        // The offered build's versionName and, in parentheses, its versionCode.
        see("Version 1.1 (2)")
        see("Update", tap = true)
        see("Downloading Stable")
        finishDownload()
        see("Ready to install")
        // While installs are not allowed, the sheet shows the permission button and the note about
        // the system's window.
        see("Allow installs")
        see("Confirm the install in the system's window.")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        see("Install", tap = true)
        see("Installing…")
        answerInstall(PackageInstaller.STATUS_SUCCESS)
        see("You're on the newest build.")
    }

    @Test
    fun `the sheet signs in from a private build's screen`() {
        showSheet("internal")
        see("Sign in to Drop")
        see("Sign in", tap = true)
        see("Enter this code")
        approve("alice")
        see("Version 1.2 (3)")
    }

    @Test
    fun `a failed check, a sign-in without access and a refused install each show their screen and lead on`() {
        // Binds a free port and closes it again, so nothing answers there and the first check
        // fails.
        val port = ServerSocket(0).use { it.localPort }
        showSheet("stable", DropConfig("http://127.0.0.1:$port", "stable"))
        see("The Update check couldn't reach the server.")
        // A server on that same port, so the retry succeeds.
        val late = DropServer(port = port).start()
        see("Try again", tap = true)
        see("Update available")
        late.stop()

        // Each showSheet opens a new activity, and sheetTexts reads the latest dialog.
        showSheet("internal")
        see("Sign in", tap = true)
        // carol is not a member, so the private build answers no_access.
        approve("carol")
        see("Use another account")

        showSheet("stable")
        see("Update", tap = true)
        finishDownload()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        see("Install", tap = true)
        answerInstall(PackageInstaller.STATUS_FAILURE, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Refused"))
        see("Refused")
        // Retrying after a refused install starts the install again.
        see("Try again", tap = true)
        see("Installing…")
    }
}
