// Stand-in for Minecraft's Component (Mojang name of Text, intermediary class_2561), as the NeoForge files name it.
package net.minecraft.network.chat

typealias Component = net.minecraft.class_2561
