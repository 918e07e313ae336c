// Stand-in for Minecraft's SimpleParticleType (intermediary class_2400): a particle with no options.
package net.minecraft

class class_2400(val id: class_2960) : class_2394 {
    override fun toString(): String = id.toString()
}
