// Stand-in for Minecraft's ParticleEffect (intermediary class_2394).
package net.minecraft

interface class_2394
