// Stand-in for Minecraft's TagKey (intermediary class_6862): a named tag of a registry.
package net.minecraft

data class class_6862<T>(val id: class_2960) {
    override fun toString(): String = "TagKey[$id]"
}
