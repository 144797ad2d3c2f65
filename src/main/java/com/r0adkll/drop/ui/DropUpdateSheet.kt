/*
 * The update sheet: a Material 3 bottom sheet over Drop's state and its sign-in flow, with one
 * screen for each DropState and check result, and buttons that call Drop's own public calls.
 */
package com.r0adkll.drop.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.r0adkll.drop.Drop
import com.r0adkll.drop.DropState
import com.r0adkll.drop.ReinstallReason
import com.r0adkll.drop.SignInState
import com.r0adkll.drop.Update
import com.r0adkll.drop.UpdateCheckResult
import kotlin.time.Clock
import kotlinx.coroutines.launch

/**
 * Shows Drop's state in a bottom sheet, checking for an update when it opens on Idle.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropUpdateSheet(drop: Drop, onDismiss: () -> Unit) {
    // collectAsState makes the sheet recompose on every new state and every new login.
    val state by drop.state.collectAsState()
    val signedInAs by drop.signedInAs.collectAsState()
    // This holds the latest step of a sign-in started from this sheet. Null means no sign-in is on
    // screen, and Cancel sets it back to null.
    var signIn by remember { mutableStateOf<SignInState?>(null) }
    // This holds the last result of a check started from this sheet. It is read only while the
    // state is Idle, to pick the failed, ended-channel or up-to-date screen.
    var checked by remember { mutableStateOf<UpdateCheckResult?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val open = { url: String -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    // The collection runs in the composition's scope, so it ends when the sheet leaves
    // composition. The trailing Unit makes the lambda fit the () -> Unit callbacks.
    val startSignIn = {
        scope.launch {
            // The check after signing in does not store its result in checked, unlike the check
            // lambda below, so what shows next comes from drop.state.
            drop.signIn().collect {
                signIn = it
                // A new session is checked again, and the answer's screen follows.
                if (it is SignInState.SignedIn) { drop.check(); signIn = null }
            }
        }
        Unit
    }

    // This stores the result in checked, so the Idle branch can show a failure or an ended
    // channel. The trailing Unit makes it a () -> Unit.
    val check = { scope.launch { checked = drop.check() }; Unit }
    // This is keyed on drop, so it runs once for each Drop while the sheet is composed. It checks
    // only on Idle, so opening the sheet mid-download or on a ready build does not start a check.
    LaunchedEffect(drop) { if (drop.state.value == DropState.Idle) checked = drop.check() }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
            // The delegated var is copied into a local so the branches below can smart-cast it.
            val flow = signIn
            when {
                // && binds tighter than ||. The sign-in screen shows while a flow is unfinished,
                // or once it reaches SignedIn while the state is still NotInstallable, where it
                // reads "signed in, checking". A SignedIn flow over any other state falls through
                // to that state's screen.
                flow != null && flow !is SignInState.SignedIn || flow is SignInState.SignedIn && state is DropState.NotInstallable ->
                    SignInScreen(flow, open, onRetry = startSignIn, onCancel = { signIn = null })
                else -> when (val current = state) {
                    DropState.Idle -> when (val last = checked) {
                        is UpdateCheckResult.Failed -> {
                            Title(stringResource(R.string.drop_failed_title))
                            Body(last.message)
                            Actions(stringResource(R.string.drop_try_again) to check,
                                stringResource(R.string.drop_close) to onDismiss)
                        }
                        // An ended channel with no build to move to.
                        is UpdateCheckResult.ChannelEnded -> NotInstallableScreen(last, signedInAs, open, startSignIn, {}, onDismiss)
                        else -> {
                            // This also covers checked == null, so the up-to-date title shows
                            // until the first check returns.
                            Title(stringResource(R.string.drop_up_to_date))
                            Actions(stringResource(R.string.drop_close) to onDismiss)
                        }
                    }
                    is DropState.UpdateAvailable -> UpdateScreen(current.update, current.result, open,
                        onDownload = { drop.download(current.update) }, onLater = onDismiss)
                    is DropState.NotInstallable -> NotInstallableScreen(current.result, signedInAs, open,
                        onSignIn = startSignIn,
                        onAnotherAccount = { scope.launch { drop.signOut(); startSignIn() } },
                        onClose = onDismiss)
                    is DropState.Downloading -> {
                        Title(stringResource(R.string.drop_downloading_title, current.update.label))
                        Body(stringResource(R.string.drop_downloading_body))
                        // progress is null when totalBytes is 0 or less. Example: 2,500,000 of
                        // 10,000,000 bytes gives 0.25, and the text shows 25.
                        val progress = current.progress
                        if (progress != null) {
                            LinearProgressIndicator(progress = { progress.toFloat() }, modifier = Modifier.fillMaxWidth())
                            // toInt truncates, so 0.999 shows as 99, not 100.
                            Body(stringResource(R.string.drop_downloading_progress, (progress * 100).toInt(),
                                Formatter.formatShortFileSize(context, current.totalBytes)))
                        } else {
                            // Without a known total, the bar is indeterminate.
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                        Actions(stringResource(R.string.drop_cancel_download) to drop::reset,
                            stringResource(R.string.drop_hide) to onDismiss)
                    }
                    is DropState.ReadyToInstall -> {
                        Title(stringResource(R.string.drop_ready_title))
                        Body(stringResource(R.string.drop_ready_subtitle, current.update.label))
                        // The permission steps are added above the install steps rather than
                        // replacing them, so Install stays on screen even without the permission.
                        if (!drop.canInstall()) {
                            Title(stringResource(R.string.drop_permission_title))
                            Body(stringResource(R.string.drop_permission_body))
                            Body(stringResource(R.string.drop_permission_then))
                            Actions(stringResource(R.string.drop_open_settings) to
                                { context.startActivity(drop.installPermissionIntent()) })
                        }
                        Body(stringResource(R.string.drop_ready_next))
                        // The confirm step is listed only when Drop says the installer will ask
                        // for confirmation.
                        if (drop.asksToConfirmInstall()) Body(stringResource(R.string.drop_ready_step_confirm))
                        Body(stringResource(R.string.drop_ready_step_play_protect))
                        Body(stringResource(R.string.drop_ready_step_reopen))
                        Actions(stringResource(R.string.drop_install) to { drop.install() },
                            stringResource(R.string.drop_remove_download) to drop::reset,
                            stringResource(R.string.drop_not_now) to onDismiss)
                    }
                    is DropState.Installing -> Title(stringResource(R.string.drop_installing))
                    is DropState.Installed -> {
                        // A success with no installer message falls back to the up-to-date title.
                        Title(current.message ?: stringResource(R.string.drop_up_to_date))
                        Actions(stringResource(R.string.drop_done) to onDismiss)
                    }
                    is DropState.Failed -> {
                        Title(stringResource(R.string.drop_failed_title))
                        Body(current.message)
                        val update = current.update
                        if (update != null) Body(stringResource(R.string.drop_failed_kept, update.label))
                        // Without an update, the installer refused the kept, verified download: hand it
                        // over again, or forget it and check when it can't be.
                        Actions(stringResource(R.string.drop_try_again) to {
                            // With an update, Try again downloads it afresh. Without one, check()
                            // is the sheet's lambda, so after reset its result lands in checked
                            // for the Idle screen.
                            if (update != null) drop.download(update) else if (!drop.install()) { drop.reset(); check() }
                        }, stringResource(R.string.drop_close) to onDismiss)
                    }
                }
            }
        }
    }
}

/**
 * Reinstall and ended-channel results return early and skip the version, the what's-new list and
 * the common buttons. Opened-in-app and every other result fall through to them.
 */
@Composable
private fun UpdateScreen(
    update: Update,
    result: UpdateCheckResult,
    open: (String) -> Unit,
    onDownload: () -> Unit,
    onLater: () -> Unit,
) {
    when (result) {
        is UpdateCheckResult.ReinstallRequired -> {
            Title(stringResource(R.string.drop_reinstall_title))
            // A requiresReinstall of null or Unknown both get the generic reason.
            Body(stringResource(when (update.requiresReinstall) {
                ReinstallReason.VersionCode -> R.string.drop_reinstall_version_code
                ReinstallReason.Signer -> R.string.drop_reinstall_signer
                else -> R.string.drop_reinstall_unknown
            }, update.label))
            Body(stringResource(R.string.drop_reinstall_step_uninstall))
            Body(stringResource(R.string.drop_reinstall_step_uninstall_cost))
            Body(stringResource(R.string.drop_reinstall_step_install, update.label))
            // A reinstall offers no download here, only the build page and Cancel.
            Actions(stringResource(R.string.drop_reinstall_open) to { open(update.buildUrl) },
                stringResource(R.string.drop_cancel) to onLater)
            return
        }
        is UpdateCheckResult.ChannelEnded -> {
            Title(stringResource(R.string.drop_channel_ended_title))
            Body(stringResource(R.string.drop_channel_ended_body, result.channel))
            Body(stringResource(R.string.drop_channel_ended_newest, update.label))
            // The button names the new build's channel and starts its download through onDownload.
            Actions(stringResource(R.string.drop_switch_to, update.channel) to onDownload,
                stringResource(R.string.drop_later) to onLater)
            return
        }
        is UpdateCheckResult.OpenedInApp -> {
            val pullRequest = update.pullRequest
            // With a pull request number the title names it. Otherwise it names the label and
            // channel.
            Title(if (pullRequest != null) stringResource(R.string.drop_opened_switch_pr, pullRequest)
                else stringResource(R.string.drop_opened_switch, update.label, update.channel))
        }
        else -> Title(stringResource(R.string.drop_update_available))
    }
    Version(update)
    Body(update.headline)
    update.whatsNew?.let {
        Body(stringResource(R.string.drop_what_changed))
        WhatsNew(it)
    }
    // Being first, the install or update action gets the filled button.
    Actions(
        stringResource(if (result is UpdateCheckResult.OpenedInApp) R.string.drop_install_this_build else R.string.drop_update)
            to onDownload,
        stringResource(R.string.drop_open_build_page) to { open(update.buildUrl) },
        stringResource(R.string.drop_later) to onLater,
    )
}

@Composable
private fun NotInstallableScreen(
    result: UpdateCheckResult,
    signedInAs: String?,
    open: (String) -> Unit,
    onSignIn: () -> Unit,
    onAnotherAccount: () -> Unit,
    onClose: () -> Unit,
) {
    when (result) {
        UpdateCheckResult.AlreadyInstalled -> {
            Title(stringResource(R.string.drop_already_installed_title))
            Body(stringResource(R.string.drop_already_installed_body))
        }
        is UpdateCheckResult.BuildExpired -> {
            Title(stringResource(R.string.drop_expired_title))
            // deletedAt is shown through Instant's toString, its ISO-8601 text.
            Body(stringResource(R.string.drop_expired_body, result.build.label, result.build.deletedAt.toString()))
            Actions(stringResource(R.string.drop_open_build_page) to { open(result.build.buildUrl) })
        }
        UpdateCheckResult.SignInRequired -> {
            Title(stringResource(R.string.drop_sign_in_title))
            Body(stringResource(R.string.drop_sign_in_subtitle))
            Body(stringResource(R.string.drop_sign_in_body))
            Actions(stringResource(R.string.drop_sign_in_action) to onSignIn)
        }
        UpdateCheckResult.NoAccess -> {
            Title(stringResource(R.string.drop_no_access_title))
            // The account line appears only when someone is signed in.
            signedInAs?.let { Body(stringResource(R.string.drop_no_access_subtitle, it)) }
            Body(stringResource(R.string.drop_no_access_body))
            Actions(stringResource(R.string.drop_use_another_account) to onAnotherAccount)
        }
        else -> {
            // This else also receives the ended channel with no build that the Idle branch passes
            // in.
            Title(stringResource(R.string.drop_channel_ended_title))
            Body(stringResource(R.string.drop_channel_ended_nothing))
        }
    }
    Actions(stringResource(R.string.drop_close) to onClose)
}

@Composable
private fun SignInScreen(
    state: SignInState,
    open: (String) -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    when (state) {
        SignInState.Starting -> Body(stringResource(R.string.drop_sign_in_starting))
        is SignInState.EnterCode -> {
            Title(stringResource(R.string.drop_code_title))
            Row {
                Text(state.userCode, style = MaterialTheme.typography.headlineMedium)
                // The clip's label and its text are both the user code.
                TextButton(onClick = {
                    context.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText(state.userCode, state.userCode))
                }) {
                    Image(painterResource(R.drawable.drop_ic_copy), contentDescription = null)
                    Text(stringResource(R.string.drop_copy_code))
                }
            }
            TextButton(onClick = { open(state.verificationUri) }) {
                Text(stringResource(R.string.drop_code_step_open, state.verificationUri))
            }
            Body(stringResource(R.string.drop_code_step_approve))
            Body(stringResource(R.string.drop_code_step_return))
            // inWholeMinutes truncates and +1 rounds up. With 4m30s left this gives 5. At 30s past
            // expiry it gives 1, and at 90s past it gives 0.
            val minutes = ((state.expiresAt - Clock.System.now()).inWholeMinutes + 1).toInt()
            Body(pluralStringResource(R.plurals.drop_code_waiting, minutes, minutes))
            Actions(stringResource(R.string.drop_cancel) to onCancel)
        }
        is SignInState.SignedIn -> Body(stringResource(R.string.drop_signed_in_checking, state.login))
        SignInState.Expired -> {
            Title(stringResource(R.string.drop_code_expired_title))
            Body(stringResource(R.string.drop_code_expired_body))
            Actions(stringResource(R.string.drop_get_new_code) to onRetry)
        }
        SignInState.Denied, is SignInState.Failed -> {
            // Denied carries no message, so its data-object toString, "Denied", fills the text.
            Body(stringResource(R.string.drop_sign_in_failed,
                (state as? SignInState.Failed)?.message ?: state.toString()))
            Actions(stringResource(R.string.drop_try_again) to onRetry)
        }
        SignInState.Unavailable -> {
            Body(stringResource(R.string.drop_sign_in_unavailable))
            // Close calls onCancel, which clears the sign-in and returns to the state's own
            // screen.
            Actions(stringResource(R.string.drop_close) to onCancel)
        }
    }
}

@Composable
private fun Version(update: Update) {
    val versionName = update.versionName
    // versionCode is a Long and is narrowed to Int for the format argument.
    Body(if (versionName != null) stringResource(R.string.drop_version, versionName, update.versionCode.toInt())
        else stringResource(R.string.drop_version_no_name, update.versionCode.toInt()))
    // The size uses the platform's short file-size format, and the upload time is Instant's
    // toString.
    Body(stringResource(R.string.drop_update_meta,
        Formatter.formatShortFileSize(LocalContext.current, update.fileSize), update.uploadedAt.toString()))
}

@Composable
private fun Title(text: String) = Text(text, style = MaterialTheme.typography.titleLarge)

@Composable
private fun Body(text: String) = Text(text, style = MaterialTheme.typography.bodyMedium)

@Composable
private fun Actions(vararg actions: Pair<String, () -> Unit>) = Row {
    // Only the first pair gets a filled Button and the rest get text buttons, so each caller lists
    // its main action first.
    actions.forEachIndexed { index, (label, onClick) ->
        if (index == 0) Button(onClick = onClick) { Text(label) } else TextButton(onClick = onClick) { Text(label) }
    }
}
