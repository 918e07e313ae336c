// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779): the frame's tick delta.
package net.minecraft

open class class_9779(val tickDelta: Float = 1f)
