/*
 * Stand-in of the Godot engine's UsedByGodot: marks a plugin method that scripts may call.
 */
package org.godotengine.godot.plugin

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UsedByGodot
