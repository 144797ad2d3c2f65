/*
 * Stand-in of the Godot engine's Godot object: it only hands its plugins the game's Activity.
 */
package org.godotengine.godot

import android.app.Activity

class Godot(private val activity: Activity?) {
    fun getActivity(): Activity? = activity
}
