/*
 * Drives an app's self-update from one object: a server check, a DownloadManager download, a
 * SHA-256 check, and a hand-off to the package installer, all published through one state flow. A
 * single saved record in DropStore links these steps. download() writes it, the polling job reads
 * it on every tick, verification stamps it, and install() and restore() rely on it. Clearing it,
 * through forget() or an install result, ends the flow. The coroutine scope runs on the main
 * thread, and file, network and hash work is moved to IO.
 */
package com.r0adkll.drop

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Checks a Drop server for a newer build of this app than the one installed,
 * downloads and verifies it, hands it to the system package installer, and picks
 * up a pending download or verified file again after process death.
 *
 * [state] is a [StateFlow]: collect it where you want to show progress, or don't
 * collect it at all.
 */
class Drop(
  context: Context,
  private val config: DropConfig,
) {

  private val app = context.applicationContext
  private val store = DropStore(app)
  private val engine = OkHttp.create()
  /**
   * The token is looked up on every check, so a sign-in or sign-out takes effect without
   * rebuilding the checker.
   */
  private val checker =
    UpdateChecker(config.serverUrl, engine) { store.loadSession()?.token }
  private val signInClient = SignInClient(config.serverUrl, engine)
  private val downloads = app.getSystemService(DownloadManager::class.java)
  /**
   * SupervisorJob keeps one failed child, such as an install launch, from cancelling the result
   * collector or the polling job.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * At most one polling job exists; watch() replaces it and forget() cancels it.
   */
  private var watching: Job? = null

  private val mutableState = MutableStateFlow<DropState>(DropState.Idle)
  val state: StateFlow<DropState> = mutableState.asStateFlow()

  /**
   * Seeded from disk when the object is built, so a session saved in an earlier process shows at
   * once.
   */
  private val mutableSignedInAs = MutableStateFlow(store.loadSession()?.login)
  /**
   * Who is signed in for this app, or `null`.
   */
  val signedInAs: StateFlow<String?> = mutableSignedInAs.asStateFlow()

  /**
   * Sign this app in against the configured server.
   */
  fun signIn(): Flow<SignInState> = signInClient.signIn { token, login ->
    store.saveSession(SavedSession(token, login))
    // The session is persisted before the login is published, so observers never see a login that
    // isn't saved.
    mutableSignedInAs.value = login
  }

  /**
   * Forget the saved session and revoke its token server-side.
   *
   * The session is forgotten locally before the server is asked.
   */
  suspend fun signOut() {
    // With no saved session, nothing is revoked and the call returns at once.
    val session = store.loadSession() ?: return
    forgetSession()
    // If this call throws, the exception reaches the caller, but the local session is already
    // gone.
    withContext(Dispatchers.IO) {
      signInClient.signOut(session.token)
    }
  }

  private fun forgetSession() {
    store.clearSession()
    mutableSignedInAs.value = null
  }

  constructor(context: Context) : this(context, DropManifest.read(context))

  init {
    // Runs after every property above is set, since restore() and watch() use the store,
    // DownloadManager and scope.
    restore()

    // Forward install results into `state`.
    scope.launch {
      InstallResults.results.collect { result ->
        when (result) {
          is InstallResult.PendingUserAction -> {
            // The system wants the user to confirm the install.
            val extras = result.intent.extras
            // When the result carries no extras, nothing opens here and the state is left as it is.
            if (extras != null) {
              val confirm =
                extras.getOptionalParcelable<Intent>(Intent.EXTRA_INTENT)
              if (confirm != null) {
                ConfirmingActivity.confirm(app, result.sessionId, confirm)
              }
            }
          }

          is InstallResult.Installed -> {
            // Dropping the saved record means restore() in a later process won't offer this build
            // again.
            store.clear()
            mutableState.value = DropState.Installed(result.message)
          }

          is InstallResult.Failed ->
            mutableState.value = DropState.Failed(
              result.message ?: "The install couldn't start.",
            )
        }
      }
    }
  }

  /**
   * Ask the server whether a newer build exists.
   *
   * Suspends, then publishes the answer to [state] unless a download or install is
   * under way.
   */
  suspend fun check(): UpdateCheckResult = offer { checker.check(it) }

  /**
   * Ask the server whether a newer build exists on the channel of [buildId].
   */
  suspend fun check(buildId: String): UpdateCheckResult =
    offer { checker.check(it, buildId) }

  private suspend fun offer(ask: suspend (InstalledBuild) -> UpdateCheckResult): UpdateCheckResult {
    // This is read before the request, so only a session that existed when the check began is
    // forgotten on SignInRequired.
    val signedIn = store.loadSession() != null
    val result = withContext(Dispatchers.IO) { ask(installedBuild(app, config)) }

    // The server no longer accepts the session: forget it.
    if (result == UpdateCheckResult.SignInRequired && signedIn) forgetSession()

    // Never disturb a download in flight, or a result already handed to the installer.
    val current = mutableState.value
    // A Failed state with no saved record means that failure already cleaned up, for example a
    // hash mismatch that called forget(), so a new check may replace it. A failed install launch
    // keeps its record, so its Failed state stays.
    val cleanedUpFailure = current is DropState.Failed && store.load() == null
    if (current !is DropState.Idle &&
      current !is DropState.UpdateAvailable &&
      current !is DropState.NotInstallable &&
      !cleanedUpFailure
    ) {
      // The caller still gets the answer even though the state is left untouched.
      return result
    }

    mutableState.value =
      when (result) {
        // Every one of these carries an Update to offer.
        is UpdateCheckResult.Available ->
          DropState.UpdateAvailable(result.update, result)

        is UpdateCheckResult.OpenedInApp ->
          DropState.UpdateAvailable(result.update, result)

        is UpdateCheckResult.ReinstallRequired ->
          DropState.UpdateAvailable(result.update, result)

        is UpdateCheckResult.ChannelEnded ->
          result.update?.let { DropState.UpdateAvailable(it, result) } ?: DropState.Idle

        // Nothing here for this build to receive.
        UpdateCheckResult.AlreadyInstalled,
        is UpdateCheckResult.BuildExpired,
        UpdateCheckResult.SignInRequired,
        UpdateCheckResult.NoAccess,
        -> DropState.NotInstallable(result)

        is UpdateCheckResult.Failed -> current

        else -> DropState.Idle
      }

    return result
  }

  /**
   * Download [update] and verify its SHA-256, so that [install] can hand it to the
   * package installer.
   */
  fun download(update: Update) {
    // Starting a new download abandons any earlier one: its polling, its DownloadManager entry and
    // its file.
    store.load()?.let { forget(it) }

    val name = "drop/${update.buildId}.apk"
    val file = File(app.getExternalFilesDir(null), name)
    // Removes any leftover file at this path before DownloadManager writes there.
    file.delete()

    val downloadId = downloads.enqueue(
      DownloadManager.Request(Uri.parse(update.downloadUrl))
        .setTitle(listOfNotNull(update.label, update.versionName).joinToString(" "))
        .setDestinationInExternalFilesDir(app, null, name)
        .setMimeType("application/vnd.android.package-archive"),
    )

    // Saved before watch(), because the polling job stops right away when the store is empty.
    store.save(SavedUpdate(update, downloadId, file.path))
    // Begins at zero bytes, using the size from the update until DownloadManager reports a total.
    mutableState.value = DropState.Downloading(update, 0L, update.fileSize)
    watch()
  }

  /**
   * Whether this app has been granted the "install unknown apps" permission.
   */
  fun canInstall(): Boolean =
    app.packageManager.canRequestPackageInstalls()

  /**
   * The Settings screen where the user grants this app the "install unknown apps"
   * permission.
   *
   * On a wearable this is the app's details screen instead.
   */
  fun installPermissionIntent(): Intent {
    val packageUri = Uri.parse("package:${app.packageName}")
    // On a watch, the app details screen opens in a cleared task instead of the unknown-sources
    // screen.
    return if (app.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)) {
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    } else {
      Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        packageUri,
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
  }

  /**
   * Whether installing will open a window the user has to confirm.
   */
  fun asksToConfirmInstall(): Boolean =
    !installsWithoutConfirmation(app)

  /**
   * Hand the downloaded, already-verified build to the system installer.
   *
   * Returns `false` if there is no verified download, or this app hasn't been
   * granted the "install unknown apps" permission.
   */
  fun install(): Boolean {
    // An unverified, still-downloading record counts the same as no record.
    val saved = store.load()?.takeIf { it.verifiedAt != null } ?: return false
    if (!canInstall()) return false

    val file = File(saved.path)
    if (!file.exists()) {
      // The verified file is gone: it has to be downloaded again.
      forget(saved)
      mutableState.value =
        DropState.Failed("The downloaded Update is gone; download it again.", saved.update)
      return false
    }

    // Set before the launch, so the caller sees Installing as soon as this returns true.
    mutableState.value = DropState.Installing(saved.update)
    scope.launch {
      try {
        // The installer session is started off the main thread because it reads the APK file.
        withContext(Dispatchers.IO) { startInstall(app, file) }
      } catch (error: Exception) {
        mutableState.value =
          DropState.Failed(error.message ?: "The install couldn't start.", saved.update)
      }
      // On success the state stays `Installing`; the outcome arrives through
      // `InstallResults`.
    }
    return true
  }

  /**
   * Forget the current download, and its file, and return to `Idle`.
   */
  fun reset() {
    // Goes to Idle even when nothing was saved.
    store.load()?.let { forget(it) }
    mutableState.value = DropState.Idle
  }

  private fun restore() {
    // Nothing saved means the state stays Idle.
    val saved = store.load() ?: return

    when {
      saved.verifiedAt == null -> {
        // Progress resets to zero until the first query reports real byte counts.
        mutableState.value = DropState.Downloading(saved.update, 0L, saved.update.fileSize)
        watch()
      }

      // We updated in the meantime: the download is spent.
      lastUpdateTime(app) > saved.verifiedAt -> forget(saved)

      File(saved.path).exists() -> mutableState.value = DropState.ReadyToInstall(saved.update)

      // Verified, but the file is gone.
      else -> forget(saved)
    }
  }

  private fun watch() {
    watching?.cancel()
    watching = scope.launch {
      // The record is read again on each tick, so once forget() or an install result clears the
      // store, the loop ends at its next pass.
      var saved = store.load() ?: return@launch

      while (true) {
        when (val progress = withContext(Dispatchers.IO) { query(saved.downloadId) }) {
          is DownloadProgress.Running ->
            mutableState.value =
              DropState.Downloading(
                saved.update,
                progress.downloaded,
                progress.total ?: saved.update.fileSize,
              )

          DownloadProgress.Done -> {
            val file = File(saved.path)
            val verified =
              withContext(Dispatchers.IO) {
                // The hash is compared without regard to case, so the server may send upper or
                // lower hex.
                sha256Hex(file).equals(saved.update.fileSha256, ignoreCase = true)
              }

            if (verified) {
              // The verifiedAt timestamp marks the file as installable, and restore() compares it
              // with the app's last update time.
              store.save(saved.copy(verifiedAt = System.currentTimeMillis()))
              mutableState.value = DropState.ReadyToInstall(saved.update)
            } else {
              forget(saved)
              mutableState.value =
                DropState.Failed(
                  "The downloaded file doesn't match the Update's SHA-256.",
                  saved.update,
                )
            }
            return@launch
          }

          is DownloadProgress.Failed -> {
            // forget() cancels this same job, and the return after it leaves the loop without
            // polling again.
            forget(saved)
            val expired =
              System.currentTimeMillis() > saved.update.downloadUrlExpiresAt.toEpochMilliseconds()
            mutableState.value =
              DropState.Failed(
                when {
                  // A failure past the link's expiry is reported as the expiry.
                  expired -> "The download link expired; check for the Update again."
                  else -> "The download failed (DownloadManager reason ${progress.reason})."
                },
                saved.update,
              )
            return@launch
          }

          // A null result means DownloadManager has no row for this id, for example after the
          // download was removed outside the app.
          null -> {
            forget(saved)
            mutableState.value = DropState.Failed("The download was cancelled.", saved.update)
            return@launch
          }
        }

        // Polls every half second until the download succeeds, fails or disappears.
        delay(500)
        saved = store.load() ?: return@launch
      }
    }
  }

  /**
   * Every status other than successful or failed, including pending and paused, is reported as
   * Running.
   */
  private fun query(id: Long): DownloadProgress? =
    downloads.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
      if (!cursor.moveToFirst()) return null

      when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
        DownloadManager.STATUS_SUCCESSFUL -> DownloadProgress.Done
        DownloadManager.STATUS_FAILED ->
          DownloadProgress.Failed(
            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
          )
        else ->
          DownloadProgress.Running(
            downloaded = cursor.getLong(
              cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
            ),
            total = cursor
              .getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
              .takeIf { it > 0 },
          )
      }
    }

  /**
   * The shared cleanup after cancel, failure, reset or a spent download: it stops polling, removes
   * the DownloadManager entry and file, and clears the store.
   */
  private fun forget(saved: SavedUpdate) {
    watching?.cancel()
    // Until verified, the download is still `DownloadManager`'s to remove.
    if (saved.verifiedAt == null) downloads.remove(saved.downloadId)
    // The file is deleted directly in every case, since a verified download is no longer removed
    // through DownloadManager.
    File(saved.path).delete()
    store.clear()
  }
}

/**
 * SHA-256 of [file]'s contents as lowercase hex.
 */
private fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each byte becomes two hex digits, with negative bytes read as unsigned: -1 gives "ff" and 10
    // gives "0a".
    return digest.digest().joinToString("") { "%02x".format(it) }
}
