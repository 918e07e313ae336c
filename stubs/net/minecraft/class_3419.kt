// Stand-in for Minecraft's SoundCategory (intermediary class_3419).
package net.minecraft

enum class class_3419 {
    /** The category the send-out sound uses (exact vanilla constant not mapped). */
    field_15248,
}
