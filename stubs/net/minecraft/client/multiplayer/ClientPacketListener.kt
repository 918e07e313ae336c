// Stand-in for Minecraft's ClientPacketListener (Mojang name, used by the NeoForge files): the same class as class_634.
package net.minecraft.client.multiplayer

typealias ClientPacketListener = net.minecraft.class_634
