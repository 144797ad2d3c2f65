/*
 * Tests Drop's update flow on Robolectric against a local DropServer: checks by channel and by
 * build id, downloading and verifying the APK, handing it to the package installer, resetting, and
 * restoring state in a new Drop. Each test first calls installApp to set the installed package and
 * its manifest settings. It then drives Drop while the shared helpers finishDownload,
 * answerInstall and idleUntil do the system's part. Assertions cover the returned
 * UpdateCheckResult, drop.state, and what DropStore(app) still holds on disk.
 */
package com.r0adkll.drop

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import dropserver.DropServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DropTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server on a free port,
     * and stop() closes it afterwards.
     */
    private val server = DropServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * Throws ClassCastException unless the check answers Available, so callers must first install
     * an older build on a channel that has a newer one; installApp's defaults (stable, versionCode
     * 1) do that.
     */
    private fun offered(drop: Drop) = runBlocking { (drop.check() as UpdateCheckResult.Available).update }

    /**
     * The path where the test expects Drop to keep a download, drop/<buildId>.apk under the
     * external files dir; it is used to check that the file is deleted.
     */
    private fun file(update: Update) = File(app.getExternalFilesDir(null), "drop/${update.buildId}.apk")

    @Test
    fun `check offers the newest build on the channel`() = runBlocking {
        // Installs versionCode 1 on stable with the default signer, so the server's newest stable
        // build is newer and is offered.
        installApp(server)
        val drop = Drop(app)
        val result = drop.check()
        assertEquals("Stable02", (result as UpdateCheckResult.Available).update.buildId)
        // The check must also move the state to UpdateAvailable, holding both the update and the
        // whole result.
        assertEquals(DropState.UpdateAvailable(result.update, result), drop.state.value)
    }

    @Test
    fun `check maps each answer of the server`() = runBlocking {
        // Each case reinstalls the app with its channel, versionCode and signer, then checks with
        // a fresh Drop; the index-based assertions below depend on this order. At versionCode 2
        // the server's checkForUpdate answers up_to_date and at 3 it answers reinstall_required,
        // so the newest stable build must carry code 2.
        val results = listOf(
            Triple("stable", 2L, "drop-example-signer"),
            Triple("stable", 3L, "drop-example-signer"),
            Triple("stable", 2L, "another-signer"),
            Triple("beta", 1L, "drop-example-signer"),
            Triple("alpha", 1L, "drop-example-signer"),
        ).map { (channel, versionCode, signer) ->
            installApp(server, channel, versionCode, signer)
            // A new Drop is needed per case because, as the last test shows, Drop reads the
            // manifest settings when it is built.
            Drop(app).run { check() to state.value }
        }
        assertEquals(UpdateCheckResult.UpToDate to DropState.Idle, results[0])
        // Cases 1 and 2: an installed code above the newest build gives VersionCode, and another
        // signer gives Signer, because the server compares signers before codes.
        val reasons = results.subList(1, 3).map { (it.first as UpdateCheckResult.ReinstallRequired).update.requiresReinstall }
        assertEquals(listOf(ReinstallReason.VersionCode, ReinstallReason.Signer), reasons)
        // beta is an ended channel, and the server offers the newest build of the channel its
        // users move to.
        assertEquals("Stable02", (results[3].first as UpdateCheckResult.ChannelEnded).update!!.buildId)
        // alpha ended with no build to move to, so the update is null and the state stays Idle.
        assertEquals(UpdateCheckResult.ChannelEnded(null, "alpha") to DropState.Idle, results[4])

        // UpdateChecker is used directly, without Drop; the server has no builds for this
        // applicationId and answers 404 unknown_product.
        val other = InstalledBuild("com.example.other", "stable", null, "00", 1, FormFactor.Mobile)
        assertEquals(UpdateCheckResult.UnknownProduct, UpdateChecker(server.url).check(other))
        // A second server that answers 200 with cut-off JSON, to show that an unreadable body
        // becomes Failed rather than an exception; a length of 0 makes the JDK server send a
        // chunked body.
        val unreadable = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") {
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(200, 0)
                it.responseBody.use { body -> body.write("{\"status\":".toByteArray()) } }
            start()
        }
        // The applicationId is the app's own, so only the broken body can cause the failure.
        val failed = UpdateChecker("http://127.0.0.1:${unreadable.address.port}").check(other.copy(applicationId = app.packageName))
        unreadable.stop(0)
        assertTrue(failed is UpdateCheckResult.Failed)
    }

    @Test
    fun `check by build id refuses a malformed id and reports an expired build`() = runBlocking {
        installApp(server)
        val drop = Drop(app)
        // This id holds a hyphen, unlike the eight letters and digits of the valid ids, and the
        // test expects it to fail as malformed.
        assertTrue(drop.check("Stable-1") is UpdateCheckResult.Failed)
        // This build carries deletedAt, so the server's checkBuild answers expired with that
        // build's fields.
        val expired = drop.check("Expired1") as UpdateCheckResult.BuildExpired
        assertEquals("0.9", expired.build.versionName)
        // A build that can't be installed leaves the state NotInstallable, holding the result.
        assertEquals(DropState.NotInstallable(expired), drop.state.value)
    }

    @Test
    fun `check by build id maps each answer of the server`() = runBlocking {
        installApp(server)
        val drop = Drop(app)
        // Same versionCode and signer as the installed app, so the server answers installed.
        assertEquals(UpdateCheckResult.AlreadyInstalled, drop.check("Stable01"))
        assertTrue(drop.check("Stable02") is UpdateCheckResult.Available)
        // A build with another signer must be reinstalled, even when it is requested by id.
        assertEquals(ReinstallReason.Signer, (drop.check("Forked01") as UpdateCheckResult.ReinstallRequired).update.requiresReinstall)
        // The build's channel differs from the installed one, so the server answers install, which
        // the test expects as OpenedInApp.
        assertEquals("pr-7", (drop.check("PullRq07") as UpdateCheckResult.OpenedInApp).update.channel)
        // The server's own message is "No build Unknown1.", so the expected text is written by the
        // client.
        assertEquals("Drop has no Build Unknown1 of this app.", (drop.check("Unknown1") as UpdateCheckResult.Failed).message)
    }

    @Test
    fun `download verifies the file, and a file that doesn't match fails and is gone`() {
        installApp(server)
        val drop = Drop(app)
        val update = offered(drop)
        drop.download(update)
        // Right after the request, before any bytes exist, the progress is 0 of the update's
        // fileSize.
        assertEquals(DropState.Downloading(update, 0, update.fileSize), drop.state.value)
        // Writes the bytes served at downloadUrl, the same content the server hashed into
        // fileSha256, so verification passes.
        finishDownload()
        idleUntil { drop.state.value !is DropState.Downloading }
        assertEquals(DropState.ReadyToInstall(update), drop.state.value)

        // Downloads the same update again, this time with bytes whose size and SHA-256 don't match
        // the offer; the file and the DropStore record must both be gone afterwards.
        drop.download(update)
        finishDownload("not the build".toByteArray())
        idleUntil { drop.state.value is DropState.Failed }
        assertEquals(update, (drop.state.value as DropState.Failed).update)
        assertFalse(file(update).exists())
        assertNull(DropStore(app).load())
    }

    /**
     * installApp leaves canRequestPackageInstalls false, so the returned Drop holds a verified
     * file but may not install it yet.
     */
    private fun readyToInstall(): Drop {
        installApp(server)
        val drop = Drop(app)
        drop.download(offered(drop))
        finishDownload()
        idleUntil { drop.state.value is DropState.ReadyToInstall }
        return drop
    }

    @Test
    fun `install hands the verified file to the installer once installs are allowed`() {
        val drop = readyToInstall()
        // Installs are still not allowed, so install() refuses and the permission intent opens the
        // unknown-sources settings.
        assertFalse(drop.install())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, drop.installPermissionIntent().action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Records the app itself as the package that installed it, in place of the package
        // installer set by installApp; the test then expects no confirmation step.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, app.packageName, app.packageName)
        assertTrue(drop.canInstall())
        assertFalse(drop.asksToConfirmInstall())
        assertTrue(drop.install())
        assertTrue(drop.state.value is DropState.Installing)
        // Waits until Drop's session sends its status broadcast to InstallResults, then answers
        // success; Installed carries the status message.
        answerInstall(PackageInstaller.STATUS_SUCCESS, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "done"))
        idleUntil { drop.state.value is DropState.Installed }
        assertEquals(DropState.Installed("done"), drop.state.value)
        assertNull(DropStore(app).load())
    }

    @Test
    fun `an install that needs the user opens the confirmation, and a failed one is reported`() {
        val drop = readyToInstall()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The install source here stays the package installer set by installApp.
        drop.install()
        // On Android 14, as on 15, the installer's confirmation opens.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The system's confirmation comes back in EXTRA_INTENT of a STATUS_PENDING_USER_ACTION
        // answer.
        answerInstall(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, confirmation))
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // Creates the ConfirmingActivity that Drop started; on create it must start the wrapped
        // confirmation and finish.
        val confirming = Robolectric.buildActivity(ConfirmingActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
        assertEquals(confirmation.action, shadowOf(confirming).nextStartedActivity.action)
        assertTrue(confirming.isFinishing)

        // A later failure of the same install is reported with its status message.
        answerInstall(PackageInstaller.STATUS_FAILURE, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"))
        idleUntil { drop.state.value is DropState.Failed }
        assertEquals(DropState.Failed("no space"), drop.state.value)
    }

    @Test
    fun `reset forgets the download, its file and record`() {
        installApp(server)
        val drop = Drop(app)
        val update = offered(drop)
        drop.download(update)
        // Read before reset, which clears the record that holds the DownloadManager id.
        val downloadId = DropStore(app).load()!!.downloadId
        drop.reset()
        assertEquals(DropState.Idle, drop.state.value)
        // reset must also remove the request from DownloadManager.
        assertNull(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(downloadId))
        assertNull(DropStore(app).load())
        assertFalse(file(update).exists())
    }

    @Test
    fun `a new Drop picks up a pending download`() {
        installApp(server)
        // The first Drop starts the download and is then dropped; its record stays in DropStore.
        val update = Drop(app).let { it.download(offered(it)); (it.state.value as DropState.Downloading).update }
        // A new Drop is expected to restore Downloading from that record when it is built, and to
        // follow it to the end.
        val restored = Drop(app)
        assertEquals(DropState.Downloading(update, 0, update.fileSize), restored.state.value)
        finishDownload()
        idleUntil { restored.state.value is DropState.ReadyToInstall }
    }

    @Test
    fun `restore offers a verified file and forgets a spent one`() {
        val update = (readyToInstall().state.value as DropState.ReadyToInstall).update
        // A new Drop finds the verified file and offers it again.
        assertEquals(DropState.ReadyToInstall(update), Drop(app).state.value)
        // Moves the package's lastUpdateTime one minute past now, so the app looks updated after
        // the download; the file then counts as spent, and a new Drop goes Idle and deletes both
        // the file and the record.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime =
            System.currentTimeMillis() + 60_000
        assertEquals(DropState.Idle, Drop(app).state.value)
        assertNull(DropStore(app).load())
        assertFalse(file(update).exists())
    }

    @Test(expected = IllegalStateException::class)
    fun `a manifest without Drop settings is refused`() {
        // Removes SERVER_URL and doesn't put it back, so building Drop must throw
        // IllegalStateException.
        installApp(null)
        Drop(app)
    }
}
