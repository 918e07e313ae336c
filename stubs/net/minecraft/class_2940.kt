// Stand-in for Minecraft's TrackedData (intermediary class_2940): a key into an entity's DataTracker, with its default value.
package net.minecraft

class class_2940<T>(val name: String, val defaultValue: T) {
    override fun toString(): String = "TrackedData[$name]"
}
