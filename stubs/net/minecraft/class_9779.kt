// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779): the frame's tick counter the mod's mixin names.
package net.minecraft

open class class_9779
