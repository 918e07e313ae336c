// Stand-in for Minecraft's MovementType (intermediary class_1313): what is moving an entity.
package net.minecraft

enum class class_1313 {
    /** The entity's own movement (SELF). */
    field_6308,
}
