/*
 * Stand-in of the Godot engine's GodotPlugin base class, with only what DropGodotPlugin calls.
 * emitSignal records each signal and its values in [emitted] and prints them, where the engine
 * would hand them to the game's scripts.
 */
package org.godotengine.godot.plugin

import android.app.Activity
import android.content.Context
import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {
    val emitted = mutableListOf<Pair<String, List<Any?>>>()

    val activity: Activity?
        get() = godot.getActivity()

    val context: Context
        get() = requireNotNull(godot.getActivity())

    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    open fun onGodotMainLoopStarted() {}

    open fun onMainDestroy() {}

    fun runOnUiThread(action: Runnable) {
        godot.getActivity()?.runOnUiThread(action)
    }

    fun emitSignal(signalName: String, vararg signalArgs: Any?) {
        emitted += signalName to signalArgs.toList()
        println("${getPluginName()}: $signalName ${signalArgs.toList()}")
    }
}
