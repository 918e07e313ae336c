// Stand-in for Minecraft's ParticleTypes (intermediary class_2398).
package net.minecraft

/**
 * The id path here is the field name, not a registry id.
 */
object class_2398 {
    /** The particle the send-out feedback uses (exact vanilla constant not mapped). */
    @JvmField val field_11203: class_2400 = class_2400(class_2960("minecraft", "field_11203"))
}
