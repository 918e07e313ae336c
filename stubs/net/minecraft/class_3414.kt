// Stand-in for Minecraft's SoundEvent (intermediary class_3414): a sound id.
package net.minecraft

data class class_3414(val id: class_2960)
