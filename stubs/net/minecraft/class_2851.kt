// Stand-in for Minecraft's PlayerInputC2SPacket (intermediary class_2851): a passenger's movement input.
package net.minecraft

class class_2851(val sideways: Float, val forward: Float, val jumping: Boolean, val sneaking: Boolean)
