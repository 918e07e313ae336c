// Stand-in for Minecraft's Minecraft (Mojang name, used by the NeoForge files): the same class as class_310.
package net.minecraft.client

typealias Minecraft = net.minecraft.class_310
