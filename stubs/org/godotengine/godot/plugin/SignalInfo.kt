/*
 * Stand-in of the Godot engine's SignalInfo: a signal's name and the classes of its values.
 */
package org.godotengine.godot.plugin

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)
