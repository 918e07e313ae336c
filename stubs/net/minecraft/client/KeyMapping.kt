// Stand-in for Minecraft's KeyMapping (Mojang name, used by the NeoForge files): the same class as class_304.
package net.minecraft.client

typealias KeyMapping = net.minecraft.class_304
