/*
 * Bridges the Drop update library into a Godot game: script calls are forwarded to one
 * process-wide Drop, and results come back either as return values or as signals. Updates seen in
 * check results and state changes are cached by build id, so a later download call that passes
 * only that id can find the Update object. Coroutines run in one supervisor scope on the main
 * dispatcher. Collectors start when the engine's main loop begins, and the scope is cancelled when
 * the main activity is destroyed. Drop is created on first use; if creation throws
 * IllegalStateException, every method falls back to a not-ready default.
 */
package com.r0adkll.drop.godot

import android.content.Context
import android.util.Log
import androidx.activity.ComponentActivity
import com.r0adkll.drop.Drop
import com.r0adkll.drop.Update
import com.r0adkll.drop.ui.showDropUpdateSheet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Godot plugin exposing [Drop] to games as the `DropAndroid` singleton:
 *
 * ```
 * var drop = Engine.get_singleton("DropAndroid")
 * ```
 *
 * It emits `check_finished`, `state_changed` and `sign_in_changed`.
 */
class DropGodotPlugin(godot: Godot) : GodotPlugin(godot) {

    override fun getPluginName(): String = NAME

    /**
     * The argument classes must match the order of the values passed to emitSignal: check_finished
     * sends the request id, then the result dictionary.
     */
    override fun getPluginSignals(): Set<SignalInfo> = setOf(
        SignalInfo(CHECK_FINISHED, String::class.java, Dictionary::class.java),
        SignalInfo(STATE_CHANGED, Dictionary::class.java),
        SignalInfo(SIGN_IN_CHANGED, String::class.java),
    )

    /**
     * With a SupervisorJob, one failing coroutine doesn't cancel the state collectors or other
     * checks. Main.immediate skips a re-dispatch when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Updates offered by checks and state changes, by *buildId*, so [download] can find them.
     */
    private val offered = ConcurrentHashMap<String, Update>()

    /**
     * The process-wide Drop shared by every plugin instance, or null if it couldn't start.
     */
    private val lazyDrop: Drop? by lazy {
        try {
            // Only IllegalStateException is caught; other exceptions reach the caller. A null
            // result is cached by lazy too, so a failed start is never retried.
            dropFor(context)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Drop couldn't start", e)
            null
        }
    }

    private fun getDrop(): Drop? = lazyDrop

    /**
     * Start forwarding Drop's state and sign-in changes as signals once the engine's main loop is up.
     */
    override fun onGodotMainLoopStarted() {
        // When Drop isn't ready, no collectors start, so state_changed and sign_in_changed are
        // never emitted.
        val drop = getDrop() ?: return

        scope.launch {
            drop.state.collect { state ->
                state.getUpdate()?.let { offered[it.buildId] = it }
                emitSignal(STATE_CHANGED, state.toGodot())
            }
        }

        scope.launch {
            drop.signedInAs.collect { who ->
                emitSignal(SIGN_IN_CHANGED, who ?: "")
            }
        }
    }

    override fun onMainDestroy() {
        // This cancels the collectors and any in-flight checks. Launches made on the cancelled
        // scope afterwards never run.
        scope.cancel()
    }

    /**
     * Whether Drop started.
     */
    @UsedByGodot
    fun isReady(): Boolean = getDrop() != null

    /**
     * The current state of Drop, or a failed state if Drop couldn't start.
     */
    @UsedByGodot
    fun getState(): Dictionary = getDrop()?.state?.value?.toGodot() ?: notReady()

    /**
     * Check for an update, or for the given build when *buildId* isn't empty.
     *
     * The result arrives keyed by the supplied request id on `check_finished`, so a caller can
     * have multiple checks in flight.
     */
    @UsedByGodot
    fun check(requestId: String, buildId: String) {
        val drop = getDrop()
        if (drop == null) {
            // The failure is emitted on the caller's thread, before check returns.
            emitSignal(CHECK_FINISHED, requestId, notReady()); return
        }
        scope.launch {
            // An empty buildId means a general check rather than a lookup of a specific build.
            val result = if (buildId.isEmpty()) drop.check() else drop.check(buildId)
            result.getUpdate()?.let {
                // A later offer with the same build id replaces the earlier Update.
                offered[it.buildId] = it
            }
            // The caller's request id is echoed back so it can match this result to its own call.
            emitSignal(CHECK_FINISHED, requestId, result.toGodot())
        }
    }

    /**
     * Download the offered update with *buildId*; false if Drop isn't ready or no such update was offered.
     */
    @UsedByGodot
    fun download(buildId: String): Boolean {
        val drop = getDrop() ?: return false
        // Only builds already seen through check or state_changed can be downloaded, and entries
        // are never removed here.
        val update = offered[buildId] ?: return false
        drop.download(update)
        // True means the download was requested, not that it finished.
        return true
    }

    /**
     * Whether Drop can install an update; false if Drop isn't ready.
     */
    @UsedByGodot
    fun canInstall(): Boolean = getDrop()?.canInstall() ?: false

    /**
     * Whether installing asks the user to confirm; true if Drop isn't ready.
     */
    @UsedByGodot
    fun asksToConfirmInstall(): Boolean = getDrop()?.asksToConfirmInstall() ?: true

    /**
     * Present the setting where the user enables app installs
     */
    @UsedByGodot
    fun openInstallPermission() {
        val drop = getDrop() ?: return
        val activity = activity ?: return
        // The activity is started on the UI thread, since the call may arrive from another thread.
        runOnUiThread { activity.startActivity(drop.installPermissionIntent()) }
    }

    /**
     * Install the downloaded update
     */
    @UsedByGodot
    fun install(): Boolean = getDrop()?.install() ?: false

    /**
     * Reset Drop's state
     */
    @UsedByGodot
    fun reset() {
        getDrop()?.reset()
    }

    /**
     * The account Drop is signed in as, or "" if none.
     */
    @UsedByGodot
    fun signedInAs(): String = getDrop()?.signedInAs?.value ?: ""

    /**
     * Sign out of the current account
     */
    @UsedByGodot
    fun signOut() {
        val drop = getDrop() ?: return
        scope.launch {
            drop.signOut()
        }
    }

    /**
     * Open a prebuilt bottom sheet to view and act on the update.
     *
     * Returns true once the sheet is requested, false if Drop isn't ready or the
     * [GodotPlugin.getActivity] isn't a [ComponentActivity].
     */
    @UsedByGodot
    fun showUpdateSheet(): Boolean {
        val drop = getDrop() ?: return false
        // A safe cast: any other activity type makes this return false rather than throw.
        val activity = activity as? ComponentActivity ?: return false

        runOnUiThread { activity.showDropUpdateSheet(drop) }
        return true
    }

    /**
     * Same keys as a failed state from Drop, so scripts can handle both cases with one code path.
     */
    private fun notReady(): Dictionary = Dictionary().apply {
        put("status", "failed")
        put(
            "message",
            "Drop couldn't start: the app's manifest has no Drop settings.",
        )
    }

    private companion object {
        const val NAME: String = "DropAndroid"
        const val CHECK_FINISHED: String = "check_finished"
        const val STATE_CHANGED: String = "state_changed"
        const val SIGN_IN_CHANGED: String = "sign_in_changed"
        const val TAG: String = "Drop"

        /**
         * The one instance of Drop for the whole process
         */
        @Volatile
        private var instance: Drop? = null

        /**
         * Create the Drop instance, or return the one that already exists.
         */
        fun dropFor(context: Context): Drop {
            // Double-checked locking: the volatile read avoids taking the lock once the instance
            // exists. A second caller that waits on the lock sees the first caller's instance and
            // returns it.
            return instance ?: synchronized(this) {
                val existing = instance
                if (existing != null) return existing
                // The application context is used so that the process-wide instance keeps no
                // reference to an activity.
                val app = context.applicationContext
                val drop = Drop(app)
                instance = drop
                drop
            }
        }
    }

}
