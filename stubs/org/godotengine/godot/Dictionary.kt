/*
 * Stand-in of the Godot engine's Dictionary (the engine's Android library is native and can't run
 * here): a map of String keys, as DropGodotPlugin fills it.
 */
package org.godotengine.godot

class Dictionary : HashMap<String, Any?>()
