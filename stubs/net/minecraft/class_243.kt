// Stand-in for Minecraft's Vec3d (intermediary class_243): an immutable 3D vector.
package net.minecraft

import kotlin.math.sqrt

open class class_243(@JvmField val field_1352: Double, @JvmField val field_1351: Double, @JvmField val field_1350: Double) {
    fun method_1019(other: class_243): class_243 = method_1031(other.field_1352, other.field_1351, other.field_1350)
    fun method_1031(x: Double, y: Double, z: Double): class_243 = class_243(field_1352 + x, field_1351 + y, field_1350 + z)
    fun method_1020(other: class_243): class_243 = method_1031(-other.field_1352, -other.field_1351, -other.field_1350)
    fun method_1021(factor: Double): class_243 = class_243(field_1352 * factor, field_1351 * factor, field_1350 * factor)
    fun method_1027(): Double = field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350
    fun method_1025(other: class_243): Double = method_1020(other).method_1027()
    fun method_1029(): class_243 {
        val length = sqrt(method_1027())
        return if (length < 1.0E-5) field_1353 else class_243(field_1352 / length, field_1351 / length, field_1350 / length)
    }
    fun method_35590(to: class_243, delta: Double): class_243 = class_243(
        field_1352 + (to.field_1352 - field_1352) * delta,
        field_1351 + (to.field_1351 - field_1351) * delta,
        field_1350 + (to.field_1350 - field_1350) * delta,
    )

    override fun equals(other: Any?): Boolean = other is class_243 &&
        other.field_1352.compareTo(field_1352) == 0 && other.field_1351.compareTo(field_1351) == 0 && other.field_1350.compareTo(field_1350) == 0
    /**
     * List.hashCode gives other values than Minecraft's Vec3d hash. Equal vectors still hash
     * alike.
     */
    override fun hashCode(): Int = listOf(field_1352, field_1351, field_1350).hashCode()
    override fun toString(): String = "($field_1352, $field_1351, $field_1350)"

    companion object {
        @JvmField
        val field_1353 = class_243(0.0, 0.0, 0.0)
    }
}
